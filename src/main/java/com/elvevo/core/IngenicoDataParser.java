/*
 * Reads the EMV tag data that the RBA API hands out one tag per GetParam call for the 33.02, 33.03
 * and 33.05 steps of a chip transaction, and turns it into changes on the caller's objects. The
 * preparation parser copies a few tags into a caller-owned map. The authorization-request parser
 * returns an extended TLV string and fills in sale or refund fields. The confirmation parser ends
 * the transaction by reporting results, reversing, falling back or resetting the device. Flags
 * come back through one-element arrays, and two helper parsers split colon-separated DUKPT data
 * and fixed-width OnGuard data into keyed maps.
 */
package com.elvevo.core;

import com.ingenico.rba_sdk.PARAMETER_ID;
import com.ingenico.rba_sdk.RBA_API;
import com.elvevo.core.admin.AdminLogger;
import com.elvevo.core.common.contracts.TerminalConnector;
import com.elvevo.core.common.enums.CoreDeviceError;
import com.elvevo.core.common.enums.CoreMessage;
import com.elvevo.core.common.enums.CoreMode;
import com.elvevo.core.common.enums.CoreTransactionInputMethod;
import com.elvevo.core.common.enums.LogLevel;
import com.elvevo.core.common.enums.TerminalCategory;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps no parsing state between calls: the fields are set only in the constructor, and each
 * method works from the RBA API or its arguments plus the one-element flag arrays the caller
 * passes in.
 */
public class IngenicoDataParser {
  /**
   * The terminal handles logging, device errors and user messages; the helper handles TLV
   * building, encryption type, serial number and resets; the Ingenico object handles cancel,
   * reversal and card-removal flows.
   */
  private TerminalConnector terminal;
  private IngenicoHelper ingenicoHelper;
  private Ingenico ingenico;
  private static final String LOG_TAG_INGENICO = "IngenicoDataParser: ";

  public IngenicoDataParser(TerminalConnector terminal, IngenicoHelper ingenicoHelper, Ingenico ingenico) {
    this.terminal = terminal;
    this.ingenicoHelper = ingenicoHelper;
    this.ingenico = ingenico;
  }

  /**
   * The 33.02 status must parse as an integer, and 0 means tags follow. tagResults is the same
   * object as tagMap, so entries land in the caller's map, and a repeated tag overwrites the
   * earlier value. isCardContactless[0] is only ever set to true here, never cleared.
   */
  public void parseEmvTagsPreparationResponse(HashMap<String, String> tagMap, boolean isCardContactless[]) {
    HashMap<String, String> tagResults = tagMap;
    String tagLength;
    String tagValue;
    String emvDataCount = RBA_API.GetParam(PARAMETER_ID.P33_02_RES_STATUS);
    terminal.log("EMV Authorization Request (33.02) :: Successful", LogLevel.LEVEL_INFO);

    if (Integer.parseInt(emvDataCount) == 0) {
      while (true) {
        // Each call returns the next tag as name:length:value, and an empty string ends the list.
        String tagData = RBA_API.GetParam(PARAMETER_ID.P33_02_RES_EMV_TAG);
        Integer tagDataLength = Integer.valueOf(tagData.length());

        if (tagDataLength > 0) {
          String[] tagDataArray = tagData.split(":");
          String tagName = tagDataArray[0];
          // Example: "T9F07:2:hFF00" gives name 9F07, length 2 and value FF00.
          if (tagName.substring(0, 1).matches("T"))
            tagName = tagName.substring(1);
          tagLength = tagDataArray[1];
          tagValue = tagDataArray[2];

          // A leading 'a' marks an ASCII payload that is converted to hex, and 'h' marks a payload
          // that is already hex. Any other first character leaves the value as it is.
          if (tagValue.substring(0, 1).matches("a|h")) {
            if (tagValue.substring(0, 1).matches("a")) {
              tagValue = tagValue.substring(1);
              tagValue = CoreUtil.convertAsciiToHex(tagValue);

            } else
              tagValue = tagValue.substring(1);
          }
          terminal.log("Tag = " + tagName + " Length " + tagLength, LogLevel.LEVEL_INFO);

          // Only these three tags are copied into the caller's map; every other tag is just
          // logged.
          if (tagName.equals("5F24")) {
            tagResults.put(tagName, tagValue);
          } else if (tagName.equals("5F20")) {
            tagResults.put(tagName, tagValue);
          } else if (tagName.equals("9F07")) {
            tagResults.put(tagName, tagValue);
          }
          // Any one of these three tag names marks the card as contactless.
          if (tagName.equals("D101D") || tagName.equals("D101C") || tagName.equals("D101B")) {
            terminal.log("Contactless transaction enabled " + tagName, LogLevel.LEVEL_INFO);
            isCardContactless[0] = true;
          }
        } else
          break;
      }
    } else
      System.out.println("EMV Track 2 Data (33.02) :: ERROR");
  }

  /**
   * Returns tlvString extended with the card's tags, or returns null after it has already sent
   * TRANSACTION_ABORTED and cancelled the transaction because encrypted card data could not be
   * parsed. Either sale or refund must be non-null: each branch writes to sale when it is present
   * and otherwise to refund, and sale must be a CoreSaleEmv when a KSN is set.
   * isSignatureRequired[0] is an out flag. A nonzero status returns the input string unchanged.
   */
  public String parseEmvTagsAuthRequest(boolean[] isSignatureRequired, String tlvString, CoreSale sale, CoreUnreferencedRefund refund) {
    String tlvStringInner = tlvString;
    String emvDataCount = RBA_API.GetParam(PARAMETER_ID.P33_03_REQ_STATUS);
    terminal.log("EMV Authorization Request (33.03) :: Status = " + emvDataCount, LogLevel.LEVEL_INFO);
    // pinUsed and cvmReceived let tag 99 (PIN data) and tag 9F34 (CVM result) arrive in either
    // order, so the PIN and PAN pair is appended exactly once.
    boolean pinUsed = false;
    boolean cvmReceived = false;
    String emvEncTrack2 = "";
    String panToAppend = "";
    String aidTemp = "";
    String applicationLabel = "";
    String tagData;
    String tagName;
    String tagLength;
    String tagValue;
    if (Integer.parseInt(emvDataCount) == 0) {
      terminal.log("EMV Authorization Request (33.03) :: Successful", LogLevel.LEVEL_INFO);
      // The encryption type is read once before the loop and decides whether FF1F or FF21 carries
      // the card data.
      IngenicoHelper.IngenicoEncryptionType encryptionType = ingenicoHelper.GetEncryptionType();
      HashMap<String, String> onGuardData = null;
      // Set by 9F06, so that a later tag 84 is not copied into a second 9F06.
      boolean aidReceived = false;

      while (true) {
        tagData = RBA_API.GetParam(PARAMETER_ID.P33_03_REQ_EMV_TAG);
        Integer tagDataLength = Integer.valueOf(tagData.length());
        if (tagDataLength > 0) {
          String[] tagDataArray = tagData.split(":");
          tagName = tagDataArray[0];
          if (tagName.substring(0, 1).matches("T")) {
            tagName = tagName.substring(1);
          }
          tagLength = tagDataArray[1];
          tagValue = tagDataArray[2];

          if (tagValue.substring(0, 1).matches("a|h")) {
            if (tagValue.substring(0, 1).matches("a")) {
              tagValue = tagValue.substring(1);
              tagValue = CoreUtil.convertAsciiToHex(tagValue);
            } else
              tagValue = tagValue.substring(1);
          }

          terminal.log("Tag = " + tagName + " Length " + tagLength, LogLevel.LEVEL_INFO);
          // secondChar is used only in the final skip test, so every tag name needs at least two
          // characters.
          char secondChar = tagName.charAt(1);
          if (tagName.equals("FF1F") || tagName.equals("DFF1F")) {
            // DUKPT terminals send nothing usable in this tag
            if (encryptionType != IngenicoHelper.IngenicoEncryptionType.DUKPT) {
              // The decoded value is parsed as OnGuard data. The empty second argument means the
              // cardholder-name field is expected in it.
              onGuardData = parseOnGuardData(CoreUtil.fromHexString(tagValue), "");
              if (onGuardData == null || !onGuardData.containsKey("KSN")) {
                terminal.sendDeviceError(CoreDeviceError.TRANSACTION_ABORTED);
                ingenico.cancelTransaction();
                return null;
              }
              String track2EncStr = CoreUtil.convertAsciiToHex(onGuardData.get("track2"));
              // The length argument is in bytes, which is the hex character count halved; for
              // example, 40 hex characters give 20.
              tlvStringInner = ingenicoHelper.appendTLV(tlvStringInner, "57", track2EncStr.length() / 2, track2EncStr);
              String ksn = onGuardData.get("KSN");
              // Only the first 20 characters of the KSN are kept. For example, the 24-character
              // KSN plus extension from OnGuard becomes 20 characters and is appended as C0 with
              // length 10.
              ksn = ksn.substring(0, 20).toUpperCase();
              if (sale != null) {
                sale.setSerial(ingenicoHelper.getSerialNumber());
                // The first digit of the PAN is taken from the first character of firstSix.
                sale.setFirstDigitOfPan(Integer.parseInt("" + onGuardData.get("firstSix").charAt(0)));
                ((CoreSaleEmv) sale).setKsn(ksn);
              } else {
                refund.setSerial(ingenicoHelper.getSerialNumber());
                refund.setFirstDigitOfPan(Integer.parseInt("" + onGuardData.get("firstSix").charAt(0)));
                refund.setKsn(ksn);
              }
              tlvStringInner = ingenicoHelper.appendTLV(tlvStringInner, "C0", ksn.length() / 2, ksn);
            }
            // FF1F itself is never appended, whatever the encryption type.
            continue;
          } else if (tagName.equals("FF21") || tagName.equals("DFF21")) {
            // When the type is not DUKPT this branch does nothing, and FF21 falls through to the
            // generic append at the bottom of the loop.
            if (encryptionType == IngenicoHelper.IngenicoEncryptionType.DUKPT) {
              onGuardData = new HashMap<>();
              try {
                AdminLogger.getInstance().log(LOG_TAG_INGENICO + "  Parsed DUKPT MSD Data", LogLevel.LEVEL_INFO);
                // The KSN comes from the decoded value, and track 2 comes from the sixth
                // colon-separated field of the raw tag data. Data with fewer fields throws, is
                // caught, and leads to the abort below.
                onGuardData.put("KSN", CoreUtil.fromHexString(tagValue));
                String temp = tagDataArray[5];
                onGuardData.put("track2", temp);
              } catch (Exception ex) {
                AdminLogger.getInstance().log(LOG_TAG_INGENICO + "  DUKPT Data null", LogLevel.LEVEL_ERROR);
                onGuardData = null;
              }
              if (onGuardData != null && onGuardData.containsKey("KSN")) {
                String track2EncStr = "";
                // Unlike the FF1F path, track 2 is appended as received, with no ASCII-to-hex
                // conversion.
                track2EncStr = onGuardData.get("track2");
                tlvStringInner = ingenicoHelper.appendTLV(tlvStringInner, "57", track2EncStr.length() / 2, track2EncStr);
                String ksn = onGuardData.get("KSN");
                ksn = ksn.substring(0, 20).toUpperCase();
                if (sale != null) {
                  sale.setSerial(ingenicoHelper.getSerialNumber());
                  ((CoreSaleEmv) sale).setKsn(ksn);
                } else {
                  refund.setSerial(ingenicoHelper.getSerialNumber());
                  refund.setKsn(ksn);
                }
                tlvStringInner = ingenicoHelper.appendTLV(tlvStringInner, "C0", ksn.length() / 2, ksn);
                continue;
              } else {
                terminal.sendDeviceError(CoreDeviceError.TRANSACTION_ABORTED);
                ingenico.cancelTransaction();
                return null;
              }
            }
          } else if (tagName.equals("9001") || tagName.equals("D9001")) {
            // "C" gives INSERT and "D" gives TAP; any other value leaves the input method
            // unchanged. The tag is never appended.
            String tagValueTemp = CoreUtil.fromHexString(tagValue);
            if (tagValueTemp.equals("C")) {
              if (sale != null) {
                sale.setTransactionInputMethod(CoreTransactionInputMethod.INSERT);
              } else {
                refund.setTransactionInputMethod(CoreTransactionInputMethod.INSERT);
              }
            } else if (tagValueTemp.equals("D")) {
              if (sale != null) {
                sale.setTransactionInputMethod(CoreTransactionInputMethod.TAP);
              } else {
                refund.setTransactionInputMethod(CoreTransactionInputMethod.TAP);
              }
            }
            continue;
          } else if (tagName.equals("9F06")) {
            // terminal must be a CoreTerminal here. In offline mode the card type comes from the
            // AID, and only a sale receives it.
            if (((CoreTerminal) terminal).getOfflineMode()) {
              if (sale != null) {
                sale.setCardType(CoreUtil.cardTypeBasedOnAid(tagValue));
              }
            }
            // After this, 9F06 still falls through to the generic append.
            aidReceived = true;
          } else if (tagName.equals("99")) {
            // Tag 99 is never appended raw. If 9F34 has already reported an online PIN, the value
            // is split now: a 36-character value gives its first 16 characters as tag 99 (8 bytes)
            // and its last 20 as C1 (10 bytes). Otherwise the value waits for 9F34 or for the
            // check after the loop.
            emvEncTrack2 = CoreUtil.fromHexString(tagValue);
            if (pinUsed && emvEncTrack2.length() > 20) {
              panToAppend = emvEncTrack2.substring(emvEncTrack2.length() - 20, emvEncTrack2.length());
              String pin = emvEncTrack2.substring(0, emvEncTrack2.length() - 20);
              tlvStringInner = ingenicoHelper.appendTLV(tlvStringInner, "99", pin.length() / 2, pin);
              tlvStringInner = ingenicoHelper.appendTLV(tlvStringInner, "C1", panToAppend.length() / 2, panToAppend);
            }
            continue;
          } else if (tagName.equals("9F1A")) {
            // The same value is appended under 9F42 here, and again under 9F1A by the generic
            // append below.
            tlvStringInner = ingenicoHelper.appendTLV(tlvStringInner, "9F42", tagValue.length() / 2, tagValue);
          } else if (tagName.equals("84")) {
            // Tag 84 is copied into 9F06 only when 9F06 has not arrived yet, and only then is
            // aidTemp set. 84 itself is also appended generically.
            if (!aidReceived) {
              tlvStringInner = ingenicoHelper.appendTLV(tlvStringInner, "9F06", tagValue.length() / 2, tagValue);
              if (((CoreTerminal) terminal).getOfflineMode()) {
                if (sale != null) {
                  sale.setCardType(CoreUtil.cardTypeBasedOnAid(tagValue));
                }
              }
              aidTemp = tagValue;
            }
          } else if (tagName.equals("9F39")) {
            // 07 or 91 mark a tap; other values leave the input method as it is. The tag is still
            // appended.
            if (tagValue.equals("07") || tagValue.equals("91")) {
              if (sale != null) {
                sale.setTransactionInputMethod(CoreTransactionInputMethod.TAP);
              } else {
                refund.setTransactionInputMethod(CoreTransactionInputMethod.TAP);
              }
            }
          } else if (tagName.equals("9F35")) {
            // Only 25 changes the terminal category; the tag is appended in every case.
            if (tagValue.equals("25")) {
              if (sale != null) {
                sale.setTerminalCategory(TerminalCategory.UNATTENDED_TERMINAL);
              } else {
                refund.setTerminalCategory(TerminalCategory.UNATTENDED_TERMINAL);
              }
            }
          } else if (tagName.equals("9F34")) {
            byte[] value;
            String binaryValue;
            value = CoreUtil.hexStringToByteArray(tagValue);
            // Only the first byte counts: it is padded to eight binary digits, the top two bits
            // are dropped, and the low six bits select the method. For example, "42" is 66, which
            // gives "01000010" and then "000010" (enciphered PIN online); "1F" gives "011111" (No
            // CVM).
            int intVal = value[0] & 0xFF;
            binaryValue = String.format("%8s", Integer.toBinaryString(intVal)).replace(' ', '0');
            String cvmIni = binaryValue.substring(2, binaryValue.length());
            switch (cvmIni) {
              case "000000":
                terminal.log("  " + cvmIni + " - " + "Fail CVM Processing", LogLevel.LEVEL_INFO);
                break;
              case "000001":
                terminal.log("  " + cvmIni + " - " + "Plaintext PIN verification performed by ICC", LogLevel.LEVEL_INFO);
                break;
              case "000010":
                terminal.log("  " + cvmIni + " - " + "Enciphered PIN verified online", LogLevel.LEVEL_INFO);
                // If tag 99 has already arrived, the PIN and PAN are appended now. Otherwise
                // pinUsed makes tag 99 append them when it comes.
                if (emvEncTrack2.length() > 20) {
                  panToAppend = emvEncTrack2.substring(emvEncTrack2.length() - 20, emvEncTrack2.length());
                  String pin = emvEncTrack2.substring(0, emvEncTrack2.length() - 20);
                  tlvStringInner = ingenicoHelper.appendTLV(tlvStringInner, "99", pin.length() / 2, pin);
                  tlvStringInner = ingenicoHelper.appendTLV(tlvStringInner, "C1", panToAppend.length() / 2, panToAppend);
                } else {
                  // PIN block not received yet, append it when tag 99 arrives
                  pinUsed = true;
                }
                break;
              case "000011":
                terminal.log("  " + cvmIni + " - " + "Plaintext PIN verification performed by ICC and signature", LogLevel.LEVEL_INFO);
                isSignatureRequired[0] = true;
                break;
              case "000100":
                terminal.log("  " + cvmIni + " - " + "Enciphered PIN verification performed by ICC", LogLevel.LEVEL_INFO);
                break;
              case "000101":
                terminal.log("  " + cvmIni + " - " + "Enciphered PIN verification performed by ICC and signature", LogLevel.LEVEL_INFO);
                isSignatureRequired[0] = true;
                break;
              case "011110":
                terminal.log("  " + cvmIni + " - " + "Signature", LogLevel.LEVEL_INFO);
                isSignatureRequired[0] = true;
                break;
              case "011111":
                terminal.log("  " + cvmIni + " - " + "No CVM", LogLevel.LEVEL_INFO);
                // This is the only case that clears the signature flag, so it can undo an earlier
                // D1002.
                isSignatureRequired[0] = false;
                break;
              default:
                terminal.log("  " + cvmIni + " - " + "Reserved", LogLevel.LEVEL_INFO);
                break;
            }
            // Once set, this stops D1002 from requesting a signature and skips the PIN append
            // after the loop. The 9F34 tag itself is still appended.
            cvmReceived = true;
          } else if (tagName.equals("D1002")) {
            // Only the first decoded character is read. '1' requests a signature only if no 9F34
            // has come earlier in the stream. The tag is never appended.
            char tagValueTemp = CoreUtil.fromHexString(tagValue).charAt(0);
            terminal.log(LOG_TAG_INGENICO + "  D1002 Tag Value: " + tagValueTemp, LogLevel.LEVEL_INFO);
            if (tagValueTemp == '1' && !cvmReceived) {
              isSignatureRequired[0] = true;
            }
            continue;
          } else if (tagName.equals("9F53")) {
            String temp9F53 = tagValue;
            terminal.log(LOG_TAG_INGENICO + "  9F53 Tag Value: " + temp9F53, LogLevel.LEVEL_INFO);
            // For the two listed AIDs, 9F53 is dropped; otherwise it is appended. aidTemp stays
            // empty unless 84 arrived before 9F06.
            if (aidTemp.equals("A0000001523010") || aidTemp.equals("A0000001524010")) {
              terminal.log(LOG_TAG_INGENICO + "  ***************************** Not Adding for Discover *********************************** " + tagName, LogLevel.LEVEL_INFO);
              continue;
            }
          } else if (tagName.equals("50")) {
            // The label is held back and appended after the loop, so it always ends up as the last
            // tag in the string.
            applicationLabel = tagValue;
            continue;
          } else if (secondChar == '0' || tagName.charAt(0) == 'D'
            || tagName.equals("57") || tagName.equals("9F1E")
            || tagName.equals("FF1D")) {
            terminal.log(LOG_TAG_INGENICO + "  ***************************** Not Adding *********************************** "
              + tagName, LogLevel.LEVEL_INFO);
            continue;
          }
          // Spaces are removed, empty values are not appended, and the length is the hex character
          // count halved.
          String trimmedTagValue = tagValue.replaceAll(" ", "");
          if (!trimmedTagValue.isEmpty()) {
            tlvStringInner = ingenicoHelper.appendTLV(tlvStringInner, tagName, trimmedTagValue.length() / 2, trimmedTagValue);
            terminal.log("  tlvString appended tag: " + tagName, LogLevel.LEVEL_INFO);
          }
        } else
          break;
      }

      if (!applicationLabel.isEmpty()) {
        tlvStringInner = ingenicoHelper.appendTLV(tlvStringInner, "50", applicationLabel.length() / 2, applicationLabel);
      }

      // When no 9F34 arrived, a PIN block longer than 20 characters is split after the loop, using
      // the same rule as tag 99. pinUsed is false here, because it is set only by 9F34.
      if (!cvmReceived && !pinUsed && emvEncTrack2.length() > 20) {
        panToAppend = emvEncTrack2.substring(emvEncTrack2.length() - 20, emvEncTrack2.length());
        emvEncTrack2 = emvEncTrack2.substring(0, emvEncTrack2.length() - 20);
        tlvStringInner = ingenicoHelper.appendTLV(tlvStringInner, "99", emvEncTrack2.length() / 2, emvEncTrack2);
        tlvStringInner = ingenicoHelper.appendTLV(tlvStringInner, "C1", panToAppend.length() / 2, panToAppend);
      }
    } else
      terminal.log("EMV Authorization Request (33.03) :: ERROR", LogLevel.LEVEL_INFO);

    return tlvStringInner;
  }

  /**
   * Reads the 33.05 tags and acts only on D1003 (final status) and D1010 (fallback reason); all
   * other tags are just logged. Values lose their 'a' or 'h' prefix but are not converted from
   * ASCII to hex. An empty status returns silently, and a nonzero status only logs.
   * isCardContactless and isCardFallback are flags read and written for the caller.
   */
  public void parseEmvTagsAuthConfirmation(CoreSaleResponse saleResponse, Ingenico.TransactionFlow transactionFlow, boolean[] isCardContactless, boolean[] isCardFallback, CoreSale sale, CoreRefundResponse refundResponse) {
    String tagName;
    String tagValue;

    String emvDataCount = RBA_API.GetParam(PARAMETER_ID.P33_05_RES_STATUS);
    terminal.log("EMV Authorization Confirmation (33.05) :: Status = " + emvDataCount, LogLevel.LEVEL_INFO);
    if (emvDataCount.equals("")) {
      return;
    }
    if (Integer.parseInt(emvDataCount) == 0) {
      terminal.log("EMV Authorization Confirmation (33.05) :: Successful", LogLevel.LEVEL_INFO);
      // Set by status E and checked when D1010 arrives, so the transaction error fires only if E
      // comes before D1010 in the same stream.
      boolean isFallback = false;
      String status;
      while (true) {
        String tagData = RBA_API.GetParam(PARAMETER_ID.P33_05_RES_EMV_TAG);
        Integer tagDataLength = Integer.valueOf(tagData.length());
        if (tagDataLength > 0) {
          String[] tagDataArray = tagData.split(":");
          tagName = tagDataArray[0];
          if (tagName.substring(0, 1).matches("T"))
            tagName = tagName.substring(1);
          String tagLength = tagDataArray[1];
          tagValue = tagDataArray[2];
          if (tagValue.substring(0, 1).matches("a|h"))
            tagValue = tagValue.substring(1);

          terminal.log("Tag = " + tagName + " Length " + tagLength, LogLevel.LEVEL_INFO);

          if (tagName.equals("D1003")) {

            // Only the first character of the value is used, and statuses other than A, D, C and E
            // do nothing.
            status = "" + tagValue.charAt(0);
            switch (status) {
              case "A": {
                terminal.log(LOG_TAG_INGENICO + "  " + status + " - Approved", LogLevel.LEVEL_INFO);
                // A sale response takes priority over a refund response. If neither is present
                // nothing is reported, but the device is still reset.
                if (saleResponse != null) {
                  terminal.sendTransactionFinished(saleResponse);
                } else if (refundResponse != null) {
                  terminal.sendRefundTransactionFinished(refundResponse);
                }
                ingenicoHelper.resetDevice(true, true, 200);
              }
              break;

              case "D": {
                // The decline is held back when the flow is not STANDARD, the sale is null or
                // already has a serial, and the sale is not a tapped CoreSaleEmv. Then nothing is
                // reported here, and in QUICK_CHIP with a CoreSaleEmv that has a TLV string the
                // code waits for the card to be removed.
                if (transactionFlow != Ingenico.TransactionFlow.STANDARD && (sale == null || sale.getSerial() != null) && (sale == null || !(sale instanceof CoreSaleEmv) || sale.getTransactionInputMethod() == null || !sale.getTransactionInputMethod().equals(CoreTransactionInputMethod.TAP))) {
                  if (transactionFlow == Ingenico.TransactionFlow.QUICK_CHIP && sale != null && sale instanceof CoreSaleEmv && ((CoreSaleEmv) sale).getTlvString() != null)
                    ingenico.waitForCardHolderToRemoveCardAfterQuickChip();
                } else {
                  terminal.log(LOG_TAG_INGENICO + "  " + status + " - Declined", LogLevel.LEVEL_INFO);
                  // A decline that follows an approved ("A") response in LIVE mode triggers a
                  // reversal instead of a report. Otherwise the response is sent, or a DECLINED
                  // error when there is no response.
                  if (saleResponse != null && saleResponse.getCode().equals("A") && terminal.getMode().equals(CoreMode.LIVE)) {
                    ingenico.doReversal();
                  } else {
                    if (saleResponse != null)
                      terminal.sendTransactionFinished(saleResponse);
                    else if (refundResponse != null)
                      terminal.sendRefundTransactionFinished(refundResponse);
                    else
                      terminal.sendDeviceError(CoreDeviceError.DECLINED);
                  }
                  // In quick chip, a sale that never received a serial number shows the
                  // card-not-supported prompt before the reset.
                  if (transactionFlow == Ingenico.TransactionFlow.QUICK_CHIP && sale != null && sale.getSerial() == null)
                    ingenicoHelper.showMessageForm("CARD NOT SUPPORTED REMOVE CARD");

                  ingenicoHelper.resetDevice(true, true, 200);
                }
              }
              break;

              case "C": {
                terminal.log(LOG_TAG_INGENICO + "  " + status + " - Completed(refund)", LogLevel.LEVEL_INFO);
                if (saleResponse != null)
                  terminal.sendTransactionFinished(saleResponse);
                else if (refundResponse != null)
                  terminal.sendRefundTransactionFinished(refundResponse);

                ingenicoHelper.resetDevice(true, true, 200);
              }
              break;

              case "E": {

                // On an approved contactless sale, E triggers a reversal, clears the contactless
                // flag and resets the device with a 2500 delay instead of 200. Any other E marks
                // fallback, which D1010 then acts on.
                if (saleResponse != null && saleResponse.getCode().equals("A") && isCardContactless[0]) {
                  ingenico.doReversal();
                  isCardContactless[0] = false;
                  ingenicoHelper.resetDevice(true, true, 2500);
                } else {
                  isFallback = true;
                }
                terminal.log(LOG_TAG_INGENICO + "  " + status + " Error - Chip card cannot be read", LogLevel.LEVEL_ERROR);
              }
              break;
            }
          } else if (tagName.equals("D1010")) {
            Map<String, Object> features = terminal.getSettings().getFeatures();
            // allowMsrFallback must be present in the features map as a Boolean. When it is
            // enabled, only a value containing CDIV or CNSUP starts MSR fallback. When it is
            // disabled, an unsupported-card error is sent whatever the value.
            if ((Boolean) features.get("allowMsrFallback")) {
              if (tagValue.contains("CDIV") || tagValue.contains("CNSUP")) {
                terminal.log(LOG_TAG_INGENICO + " Fallback to MSR " + tagValue, LogLevel.LEVEL_INFO);
                terminal.sendUserMessages(CoreMessage.FALLBACK);
                isCardFallback[0] = true;
                ingenico.restartTransactionAfterCardRemoved();
              }
            } else {
              terminal.sendDeviceError(CoreDeviceError.UNSUPPORTED_CARD_TYPE);
            }
            // An earlier E that did not lead to MSR fallback ends as a transaction error with a
            // reset that has zero delay.
            if (isFallback && !isCardFallback[0]) {
              terminal.sendDeviceError(CoreDeviceError.TRANSACTION_ERROR);
              ingenicoHelper.resetDevice(false, false, 0);
            }
          }
        } else
          break;
      }
    } else
      terminal.log("EMV Authorization Confirmation (33.05) :: ERROR", LogLevel.LEVEL_INFO);
  }

  /**
   * Colon-separated input gives KSN from field 0 and track2 from field 3; for example, "A:B:C:D"
   * gives KSN "A" and track2 "D". Input with no colon is returned whole as track2Plain. Null
   * input, or any exception such as having fewer than four fields, returns null.
   */
  public HashMap<String, String> parseDUKPTData(String dukptData) {
    HashMap<String, String> resultsHashMap;

    try {
      resultsHashMap = new HashMap<>();
      AdminLogger.getInstance().log(LOG_TAG_INGENICO + "  **********************************************", LogLevel.LEVEL_INFO);
      AdminLogger.getInstance().log(LOG_TAG_INGENICO + "  Parsed DUKPT MSD Data", LogLevel.LEVEL_INFO);
      AdminLogger.getInstance().log(LOG_TAG_INGENICO + "  **********************************************", LogLevel.LEVEL_INFO);

      if (dukptData != null) {
        String dukptParsedData;
        String[] splitKSNAndData = null;
        if (dukptData.contains(":")) {
          String cardData = dukptData;
          splitKSNAndData = cardData.split(":");
          dukptParsedData = splitKSNAndData[0];
          resultsHashMap.put("KSN", dukptParsedData);
          dukptParsedData = splitKSNAndData[3];
          resultsHashMap.put("track2", dukptParsedData);
          return resultsHashMap;
        } else
          resultsHashMap.put("track2Plain", dukptData);
      } else {
        terminal.log(LOG_TAG_INGENICO + "  DUKPT data null ", LogLevel.LEVEL_ERROR);
        return null;
      }
    } catch (Exception ex) {
      terminal.log(LOG_TAG_INGENICO + "  Exception occurred while parsing data " + ex.getMessage(), LogLevel.LEVEL_ERROR);
      return null;
    }
    return resultsHashMap;
  }

  /**
   * Input whose '=' sits after index 20 is parsed as fixed-width fields. Other non-empty input is
   * returned whole as track2Plain, and empty input returns an empty map. When the encryption flag
   * is 1 or 0, firstSix, serviceCode, expiryDate and panLength are added, plus KSN, track2 and
   * encData when encrypted or track2Plain when not. isCLEntry_dip "T" or "H" drops the name and,
   * when unencrypted, selects the single-track layout. Any parse failure returns null.
   */
  public HashMap<String, String> parseOnGuardData(String onGuardData, String isCLEntry_dip) {
    String temp;
    String firstSixOfPAN;
    String last4DigitsOfPAN = "";
    String expiryDate = "";
    String panLength = "";
    String serviceCode = "";
    String encDATA = "";

    try {
      HashMap<String, String> resultsHashMap = new HashMap<>();
      AdminLogger.getInstance().log(LOG_TAG_INGENICO + "  **********************************************", LogLevel.LEVEL_INFO);
      AdminLogger.getInstance().log(LOG_TAG_INGENICO + "  Parsed OnGuard MSD Data", LogLevel.LEVEL_INFO);
      AdminLogger.getInstance().log(LOG_TAG_INGENICO + "  **********************************************", LogLevel.LEVEL_INFO);

      int startOffset = 0;
      int endOffset = 0;
      if (onGuardData.indexOf("=") > 20) {
        temp = onGuardData;
        startOffset = 0;
        endOffset = 6;
        firstSixOfPAN = temp.substring(startOffset, endOffset);
        AdminLogger.getInstance().log(LOG_TAG_INGENICO + "  First 6 digits: " + firstSixOfPAN, LogLevel.LEVEL_INFO);

        // Each field starts where the last one ended: firstSix at 0–5, last four at 6–9, PAN
        // length at 10–11, one unread character at 12, expiry at 13–16, service code at 17–19,
        // flag at 20, then the name length at 21–22.
        startOffset = endOffset;
        endOffset = startOffset + 4;

        last4DigitsOfPAN = temp.substring(startOffset, endOffset);
        startOffset = endOffset;
        endOffset = startOffset + 2;
        panLength = temp.substring(startOffset, endOffset);
        startOffset = endOffset;
        endOffset = startOffset + 1;
        startOffset = endOffset;
        endOffset = startOffset + 4;
        expiryDate = temp.substring(startOffset, endOffset);
        startOffset = endOffset;
        endOffset = startOffset + 3;
        serviceCode = temp.substring(startOffset, endOffset);
        startOffset = endOffset;
        endOffset = startOffset + 1;

        String isMotorized = temp.substring(startOffset, endOffset);

        // Contactless and dip entries carry no cardholder name
        if (!isCLEntry_dip.equals("T") && !isCLEntry_dip.equals("H")) {
          startOffset = endOffset;
          endOffset = startOffset + 2;

          // The name length is two decimal digits, and the name follows immediately after them.
          int cardHolderNameLength = Integer.parseInt(temp.substring(startOffset, endOffset));
          startOffset = endOffset;
          endOffset = startOffset + cardHolderNameLength;

          String cardHolderName = temp.substring(startOffset, endOffset);

          resultsHashMap.put("name", cardHolderName);
        }

        // The encryption flag comes right after the name, or right after the motorized flag for T
        // and H entries.
        startOffset = endOffset;
        endOffset = startOffset + 1;
        String encFlag = temp.substring(startOffset, endOffset);
        if (encFlag.equals("1")) {
          terminal.log(LOG_TAG_INGENICO + "   card data encrypted", LogLevel.LEVEL_INFO);

          // The single character here is read and then replaced, so the 24-character KSN starts
          // just after it.
          startOffset = endOffset;
          endOffset = startOffset + 1;

          String ksnPlusExt = temp.substring(startOffset, endOffset);
          startOffset = endOffset;
          endOffset = startOffset + 24;

          ksnPlusExt = temp.substring(startOffset, endOffset);
          AdminLogger.getInstance().log(LOG_TAG_INGENICO + "  KSN + 4-digit Extension: " + ksnPlusExt, LogLevel.LEVEL_INFO);

          startOffset = endOffset;
          endOffset = startOffset + 2;

          String lenEncryptedData = temp.substring(startOffset, endOffset);
          int encryptedDataLength = Integer.parseInt(lenEncryptedData);
          AdminLogger.getInstance().log(LOG_TAG_INGENICO + "  IC Encrypted Data Length: " + encryptedDataLength, LogLevel.LEVEL_INFO);

          startOffset = endOffset;
          endOffset = startOffset + encryptedDataLength;
          String encDATA_EncryptedTrack2 = temp.substring(startOffset, endOffset);
          AdminLogger.getInstance().log(LOG_TAG_INGENICO + "  IC Encrypted Data (Encrypted Track 2): " + encDATA_EncryptedTrack2, LogLevel.LEVEL_INFO);

          // Each variable field is preceded by a two-digit decimal length, and startOffset - 2
          // reads the digits just stepped over. For example, "40" at 100–101 gives a field at
          // 102–141.
          startOffset = endOffset;
          endOffset = startOffset + 2;

          startOffset = endOffset;
          endOffset = startOffset + Integer.parseInt(temp.substring(startOffset - 2, endOffset));
          String encDATA_EncryptedTrack1 = temp.substring(startOffset, endOffset);

          startOffset = endOffset;
          endOffset = startOffset + 2;

          startOffset = endOffset;
          endOffset = startOffset + Integer.parseInt(temp.substring(startOffset - 2, endOffset));
          encDATA = temp.substring(startOffset, endOffset);

          startOffset = endOffset;
          endOffset = startOffset + 1;

          String encDATA_Checksum = temp.substring(startOffset, endOffset);

          resultsHashMap.put("firstSix", firstSixOfPAN);
          resultsHashMap.put("KSN", ksnPlusExt);
          resultsHashMap.put("track2", encDATA_EncryptedTrack2);
          resultsHashMap.put("serviceCode", serviceCode);
          resultsHashMap.put("expiryDate", expiryDate);
          resultsHashMap.put("encData", encDATA);
          resultsHashMap.put("panLength", panLength);
        } else if (encFlag.equals("0")) {
          terminal.log(LOG_TAG_INGENICO + "   card data not encrypted", LogLevel.LEVEL_INFO);

          // T and H entries carry only track 2, preceded by its two-digit length.
          if (isCLEntry_dip.equals("T") || isCLEntry_dip.equals("H")) {
            startOffset = endOffset;
            endOffset = startOffset + 2;

            int track2Len = Integer.parseInt(temp.substring(startOffset, endOffset));
            startOffset = endOffset;
            endOffset = startOffset + track2Len;

            String track2 = temp.substring(startOffset, endOffset);

            resultsHashMap.put("track2Plain", track2);
          } else {
            // A swipe carries the track 1 length and data, which are read but not stored, then
            // track 2. A zero length skips only the two digits.
            startOffset = endOffset;
            endOffset = startOffset + 2;

            int track1Len = Integer.parseInt(temp.substring(startOffset, endOffset));

            if (track1Len > 0) {
              startOffset = endOffset;
              endOffset = startOffset + track1Len;

              String track1 = temp.substring(startOffset, endOffset);
            }

            startOffset = endOffset;
            endOffset = startOffset + 2;

            int track2Len = Integer.parseInt(temp.substring(startOffset, endOffset));

            if (track2Len > 0) {
              startOffset = endOffset;
              endOffset = startOffset + track2Len;

              String track2 = temp.substring(startOffset, endOffset);

              resultsHashMap.put("track2Plain", track2);
            }
          }

          startOffset = endOffset;
          endOffset = startOffset + 1;

          // One trailing character must follow the track data; without it substring throws and the
          // method returns null.
          String strEncryptedDataFlgs = temp.substring(startOffset, endOffset);

          resultsHashMap.put("firstSix", firstSixOfPAN);
          resultsHashMap.put("serviceCode", serviceCode);
          resultsHashMap.put("expiryDate", expiryDate);
          resultsHashMap.put("panLength", panLength);
        }
      } else if (onGuardData == null || onGuardData.isEmpty()) {
        AdminLogger.getInstance().log(LOG_TAG_INGENICO + "  Card Data: Empty", LogLevel.LEVEL_INFO);
      } else {

        // Input that is not fixed-width is stored unparsed under track2Plain.
        AdminLogger.getInstance().log(LOG_TAG_INGENICO + "  Card Data whitelisted using secbin", LogLevel.LEVEL_INFO);
        resultsHashMap.put("track2Plain", onGuardData);

      }

      return resultsHashMap;
    } catch (Exception e) {
      // Every failure collapses to null, which the authorization-request parser treats as an
      // abort.
      AdminLogger.getInstance().log(LOG_TAG_INGENICO + "  Exception occurred" + e.toString(), LogLevel.LEVEL_ERROR);
      return null;
    }
  }

}
