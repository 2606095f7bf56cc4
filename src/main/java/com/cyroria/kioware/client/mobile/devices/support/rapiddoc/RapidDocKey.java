/*
 * Holds a 128-bit key made of two 8-byte halves and a 64-bit block cipher built on it. updateKey
 * expands the key into 27 round keys of 32 bits; encrypt runs an add-rotate-xor round forward over
 * two 32-bit words, and decrypt runs the inverse round with the keys in reverse order. decryptSelf
 * recovers a key that arrived encrypted under another key. Byte arrays are normalized to eight
 * bytes, since BigInteger conversions add or drop leading zero bytes.
 */
package com.cyroria.kioware.client.mobile.devices.support.rapiddoc;

import java.math.BigInteger;
import java.util.LinkedList;

// Implement Rapid Document secret key.
public class RapidDocKey
{
  private final static int KEY_SIZE = 128; // In bits.
  /**
   * Words are 32 bits, so each 64-bit block splits into two words.
   */
  private final static int WORD_SIZE = KEY_SIZE / 4;
  private final static int ROUNDS = 27;
  /**
   * Each round rotates the first word right by 8 and the second left by 3.
   */
  private final static int ALPHA = 8;
  private final static int BETA = 3;

  private byte[]    msb = null;
  private byte[]    lsb = null;
  /**
   * The 128-bit value msb << 64 | lsb and its round keys, both null until both halves are set.
   */
  private BigInteger key = null;

  private BigInteger[] rkeys = null;

  public RapidDocKey()
  {
  }

  public byte[] getMsb()
  {
    return msb;
  }

  public byte[] getLsb()
  {
    return lsb;
  }

  public BigInteger getKey()
  {
    return key;
  }

  /**
   * Setting one half re-expands the key only once the other half is present.
   */
  public void setMsb(byte[] msb)
  {
    this.msb = removeLeadingZeroOrPad(msb);
    updateKey();
  }

  public void setLsb(byte[] lsb)
  {
    this.lsb = removeLeadingZeroOrPad(lsb);
    updateKey();
  }  

  // Expand the key.

  public void updateKey()
  {
    if (msb == null || lsb == null) return;

    // Halves are read unsigned, so a high byte of 0x80 stays positive.
    key = new BigInteger(1, msb).shiftLeft(64).or(new BigInteger(1, lsb));

    rkeys = new BigInteger[ROUNDS];

    LinkedList<BigInteger> ops = new LinkedList<BigInteger>();
 
    // The mask 2^32 - 1 keeps the low 32 bits; that word is the first round key, and words 1 to 3
    // of the key are queued as inputs.
    rkeys[0] = key.and(BigInteger.ZERO.setBit(WORD_SIZE).subtract(BigInteger.ONE));

    for (int i=1; i < KEY_SIZE / WORD_SIZE; i++)
    {
      ops.add(key.shiftRight(i * WORD_SIZE).and(BigInteger.ZERO.setBit(WORD_SIZE).subtract(BigInteger.ONE)));
    }

    // Each step runs the round on the oldest queued word, with the previous round key and the step
    // number in place of a key. It queues the new first word and takes the second as the next
    // round key, giving 26 more round keys.
    for (int i=0; i < ROUNDS - 1; i++)
    {
      BigInteger[] res = round(ops.poll(), rkeys[i], BigInteger.valueOf(i));
      ops.add(res[0]);
      rkeys[i+1] = res[1];
    }
  }

  /**
   * Decrypts each stored half with the given key and keeps the results as this key's halves before
   * re-expanding.
   */
  public void decryptSelf(RapidDocKey publicKey)
  {
    BigInteger msb = new BigInteger(1, publicKey.decrypt(this.msb));
    BigInteger lsb = new BigInteger(1, publicKey.decrypt(this.lsb));

    this.msb = removeLeadingZeroOrPad(msb.toByteArray());
    this.lsb = removeLeadingZeroOrPad(lsb.toByteArray());

    updateKey();
  }

  /**
   * The high 32 bits enter as the first word and the low 32 as the second; the 27 rounds use the
   * round keys in order.
   */
  public byte[] encrypt(byte[] message)
  {
    BigInteger msg = new BigInteger(1, message);
    BigInteger y = msg.shiftRight(WORD_SIZE);
    BigInteger f = msg.andNot(y.shiftLeft(WORD_SIZE));
    BigInteger[] res = round(y, f, rkeys[0]);

    BigInteger x = res[0];
    y = res[1];

    for (int i=1; i < ROUNDS; i++)
    {
      res = round(x, y, rkeys[i]);

      x = res[0];
      y = res[1];
    }
    
    return removeLeadingZeroOrPad((x.shiftLeft(WORD_SIZE).or(y)).toByteArray());
  }

  /**
   * Undoes encrypt by running unround with the round keys from last to first.
   */
  public byte[] decrypt(byte[] message)
  {
    BigInteger msg = new BigInteger(1, message);
    BigInteger y = msg.shiftRight(WORD_SIZE);
    BigInteger f = msg.andNot(y.shiftLeft(WORD_SIZE));
    BigInteger[] res = unround(y, f, rkeys[ROUNDS-1]);

    BigInteger x = res[0];
    y = res[1];

    for (int i=ROUNDS-2; i >= 0; i--)
    {
      res = unround(x, y, rkeys[i]);

      x = res[0];
      y = res[1];
    }

    return removeLeadingZeroOrPad((x.shiftLeft(WORD_SIZE).or(y)).toByteArray());
  }

  private BigInteger[] round(BigInteger x, BigInteger y, BigInteger key)
  {
    BigInteger newX = x;
    // Rotating 0x12345678 right by 8 gives 0x78123456; the following add is modulo 2^32.
    newX = newX.shiftRight(ALPHA).or(newX.shiftLeft(WORD_SIZE - ALPHA)).and(BigInteger.ZERO.setBit(WORD_SIZE).subtract(BigInteger.ONE));
    newX = newX.add(y).and(BigInteger.ZERO.setBit(WORD_SIZE).subtract(BigInteger.ONE));
    newX = newX.xor(key);
 
    BigInteger newY = y;
    newY = newY.shiftLeft(BETA).or(newY.shiftRight(WORD_SIZE - BETA)).and(BigInteger.ZERO.setBit(WORD_SIZE).subtract(BigInteger.ONE));
    newY = newY.xor(newX);

    return new BigInteger[] { newX, newY };
  }

  private BigInteger[] unround(BigInteger x, BigInteger y, BigInteger key)
  {
    // Inverts round step by step: recovering the second word first lets the sum in the first word
    // be undone by subtraction, masked back into 32 bits.
    BigInteger newY = y.xor(x);
    newY = newY.shiftRight(BETA).or(newY.shiftLeft(WORD_SIZE - BETA)).and(BigInteger.ZERO.setBit(WORD_SIZE).subtract(BigInteger.ONE));

    BigInteger newX = x.xor(key);
    newX = newX.subtract(newY).and(BigInteger.ZERO.setBit(WORD_SIZE).subtract(BigInteger.ONE));
    newX = newX.shiftLeft(ALPHA).or(newX.shiftRight(WORD_SIZE - ALPHA)).and(BigInteger.ZERO.setBit(WORD_SIZE).subtract(BigInteger.ONE));

    return new BigInteger[] { newX, newY };
  }

  // BigInteger.toByteArray() adds a leading zero-byte when the top bit is set
  // and drops leading zero-bytes, so normalize to eight bytes.

  private byte[] removeLeadingZeroOrPad(byte[] bytes)
  {
    // A 9-byte array with a zero first byte loses that byte, and a shorter array such as {1, 2, 3}
    // becomes {0, 0, 0, 0, 0, 1, 2, 3}. Any other array, including one of eight bytes, is returned
    // as the same array.
    byte[] modifiedBytes = bytes;

    if (bytes.length == 9 && bytes[0] == 0)
    {
      // Get rid of extra leading zero-byte.

      modifiedBytes = new byte[8];

      for (int i=0; i < 8; i++)
      {
        modifiedBytes[i] = bytes[i+1];
      }
    }
    else if (bytes.length < 8)
    {
      // Pad with leading zero-bytes.

      modifiedBytes = new byte[8];

      for (int i=0; i < 8; i++)
      {
        modifiedBytes[i] = (i >= 8 - bytes.length) ? bytes[i - 8 + bytes.length] : 0;
      }
    }

    return modifiedBytes;
  }
}
