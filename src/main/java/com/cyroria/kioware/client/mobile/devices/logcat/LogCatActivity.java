/*
 * Shows a live, colour-coded logcat stream on an Android screen, with pause, filter, dump-to-file
 * and clear actions. onCreate reads the filter settings from intent extras and calls ListenLogCat.
 * That starts a background thread that runs the command from BuildExec and appends each output
 * line to arraylist_buffer, plus a Timer whose task, PushToScreen, moves buffered lines onto the
 * UI thread as TextViews. Settings never change a running process: restart_intent writes them into
 * the launching intent and restarts the screen, so a new process starts with them. log_pause and
 * logcat_process are read across threads, and buffer adds and drains synchronize on the list
 * itself.
 */
package com.cyroria.kioware.client.mobile.devices.logcat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyroria.kioware.client.mobile.devices.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class LogCatActivity extends Activity
{
	private static final String TAG = "KioWare";

	/**
	 * Runs PushToScreen periodically; created once by ListenLogCat and cancelled in onDestroy.
	 */
	Timer timer;
	/**
	 * Reader thread for the logcat output; ListenLogCat starts no second one while this one is
	 * alive.
	 */
	Thread listener;
	/**
	 * Set by the reader thread and read by onDestroy on the UI thread, hence volatile.
	 */
	volatile Process logcat_process;
	MenuItem pause_mi;
	MenuItem filter_mi;

	LinearLayout lv_all;
	ScrollView sv;
	/**
	 * A Handler made with no Looper binds to the constructing thread, which for an activity is the
	 * main thread, so Runnables posted here may touch views.
	 */
	public final Handler MainThreadMarshaller = new Handler();

	/**
	 * Lines read from logcat but not yet shown; the reader thread fills it and PushToScreen
	 * empties it.
	 */
	ArrayList<String> arraylist_buffer = new ArrayList<String>();
	/**
	 * Bounds both the line views kept on screen and the pending buffer, since the reader waits
	 * while more than this many lines are queued.
	 */
	static final int MAX_LENGTH = 500;//Max buffer 500 lines

	/**
	 * These values double as spinner positions in ShowFilterDialog, so they must stay in the same
	 * order as its adapter entries, none at 0 through long at 7.
	 */
	static final int LOG_FORMAT_NONE = 0;
	static final int LOG_FORMAT_BRIEF = 1;
	static final int LOG_FORMAT_PROCESS = 2;
	static final int LOG_FORMAT_TAG = 3;
	static final int LOG_FORMAT_RAW = 4;
	static final int LOG_FORMAT_TIME = 5;
	static final int LOG_FORMAT_THREADTIME = 6;
	static final int LOG_FORMAT_LONG = 7;

	static final int LOG_FORMAT_DEFAULT = LOG_FORMAT_TIME;

	/**
	 * One bit per priority, combined in log_output; BuildExec emits a tag:priority spec for each
	 * set bit.
	 */
	static final int LOG_OUTPUT_VERBOSE = 1;
	static final int LOG_OUTPUT_DEBUG = 2;
	static final int LOG_OUTPUT_INFO = 4;
	static final int LOG_OUTPUT_WARNING = 8;
	static final int LOG_OUTPUT_ERROR = 16;
	static final int LOG_OUTPUT_FATAL = 32;
	static final int LOG_OUTPUT_SILENT = 64;

	/**
	 * -1 has every bit set, so by default all seven priority specs are emitted and every checkbox
	 * starts checked.
	 */
	static final int LOG_OUTPUT_DEFAULT = -1;

	String log_tag = TAG;
	int log_format = LOG_FORMAT_DEFAULT;
	int log_output = LOG_OUTPUT_DEFAULT;
	volatile boolean log_pause = false;

	/**
	 * The handler installed here is the process-wide default, so it also covers the reader and
	 * timer threads; it logs the throwable under the current log_tag and exits the process.
	 */
	public LogCatActivity()
	{
		super();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler(){
			public void uncaughtException(Thread thread, Throwable e){
				Log.e(log_tag, "", e);
				Log.e(log_tag,"------KioWare ("+this.getClass().getName()+") Crashed------");
				System.exit(0);
			}
		});
	}

	protected void onStart()
	{
		super.onStart();
	}

	protected void onPause()
	{
		super.onPause();
	}

	@Override protected void onDestroy()
	{
		// The timer and the logcat process end with the screen; a restarted screen starts its own.
		if (timer != null)
			timer.cancel();
		// Stopping the process ends the stream the reader thread is blocked on.
		if (logcat_process != null)
			logcat_process.destroy();
		super.onDestroy();
	}

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTheme(android.R.style.Theme_Holo);
		setContentView(R.layout.kwlogcat);
		setTitle(R.string.logcat_viewer);

		// Extras come either from the original launcher or from restart_intent; each key is
		// optional and a missing key keeps the field default.
		Bundle extras = this.getIntent().getExtras();
		if (extras != null)
		{
			if (extras.containsKey("log_format"))
				log_format = extras.getInt("log_format");
			if (extras.containsKey("log_tag"))
				log_tag = extras.getString("log_tag");
			if (extras.containsKey("log_output"))
				log_output = extras.getInt("log_output");
			if (extras.containsKey("log_pause"))
				log_pause = extras.getBoolean("log_pause");
			if (extras.containsKey("activity_title"))
				setTitle(extras.getString("activity_title", getTitle().toString()));
		}

		lv_all = findViewById(R.id.logcat_linearlayout);
		sv = findViewById(R.id.kwlogcat_scroll);

		// Must follow the view lookups, because the timer it starts calls PushToScreen, which uses
		// lv_all and sv.
		ListenLogCat();

		super.onCreate(savedInstanceState);
	}

	@Override public boolean onCreateOptionsMenu(Menu menu)
	{

		pause_mi = menu.add(Menu.NONE, 0, 0, R.string.logcat_pause);
		pause_mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		filter_mi = menu.add(Menu.NONE, 1, 1, R.string.logcat_filter);
		filter_mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		MenuItem dump_mi = menu.add(Menu.NONE, 2, 2, R.string.logcat_dumpfill);
		dump_mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		MenuItem clear_mi = menu.add(Menu.NONE, 3, 3, R.string.logcat_clearall);
		clear_mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		// The title follows log_pause, which may have arrived through the extras.
		if (log_pause)
			pause_mi.setTitle(R.string.logcat_play);
		else
			pause_mi.setTitle(R.string.logcat_pause);

		return true;
	}

	/**
	 * Reuses the intent that started this screen, overwriting its extras with the current
	 * settings, then finishes and relaunches; this instance's onDestroy stops its timer and
	 * process, and the new onCreate launches a process built from the new settings.
	 */
	private void restart_intent()
	{
		Intent intent = this.getIntent();
		intent.putExtra("log_tag", log_tag);
		intent.putExtra("log_output", log_output);
		intent.putExtra("log_format", log_format);
		intent.putExtra("log_pause", log_pause);
		finish();
		startActivity(intent);
	}

	/**
	 * Sets or clears one flag, e.g. log_output 0 with (true, 4) gives 4, and then (false, 4) gives
	 * 0 again.
	 */
	private void Update_LogOutput(boolean checked, int value)
	{
		if (checked) log_output |= value;
		else log_output &= ~value;
	}

	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// After confirmation, runs logcat -c to empty the device log, then restarts the screen
			// so both views and process start fresh; if exec throws, the restart is skipped
			// without notice.
			case 3: {

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								try
								{
									Runtime.getRuntime().exec("logcat -c");
									restart_intent();
								}
								catch (IOException e) {};
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								break;
						}
					}
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.logcat_clearconfirm)
					   .setPositiveButton(android.R.string.yes, listener)
					   .setNegativeButton(android.R.string.no, null)
					   .show();

				return true;
			}

			// With -d, logcat writes everything currently logged, in time format, to the file and
			// exits instead of streaming. dumped becomes true once exec returns, without waiting
			// for the process, so the success message means the command was launched.
			case 2: {

				String dateFormat = "yyyy-MM-dd_HH-mm-ss";
				String ts = "logcat_"+new SimpleDateFormat(dateFormat, Locale.US).format(new Date())+".txt";
				boolean dumped = false;
				String s;

				try
				{
					File f = getStorageDir(this);
					if (f != null)
					{
						// mkdir creates only the last level; its parent comes from getStorageDir,
						// which creates or finds it.
						File d = new File(f.getPath()+"/logdumps/");
						if (!d.exists())
							d.mkdir();
						s = f.getPath()+"/logdumps/"+ts;
						Runtime.getRuntime().exec("logcat -v time -f "+s+" -d");
						Log.i(log_tag, "Log Dumped");
						dumped = true;
					}
				}
				catch (IOException e) {};

				s = getString(R.string.logcat_dumped);
				if (!dumped) s = getString(R.string.logcat_dumped_failed);
				new AlertDialog.Builder(this)
				.setMessage(s)
				.setPositiveButton(android.R.string.ok, null)
				.show();

				return true;
			}

			case 1: {

				ShowFilterDialog();
				return true;
			}

			// Only flips the flag: the reader thread stops reading and PushToScreen skips updates
			// until it is flipped back.
			case 0: {

				log_pause = !log_pause;

				if (log_pause)
					pause_mi.setTitle(R.string.logcat_play);
				else
					pause_mi.setTitle(R.string.logcat_pause);

				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Returns the box so the dialog's OK handler can read its state later.
	 */
	private CheckBox CreateAddCheckBox(String object, LinearLayout layout, boolean checked)
	{
		CheckBox checkBox = new CheckBox(this);
		checkBox.setText(object);
		checkBox.setChecked(checked);
		layout.addView(checkBox);
		return checkBox;
	}

	private void ShowFilterDialog()
	{

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.logcat_filter);

		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

		TextView t = new TextView(this);
		t.setText(R.string.logcat_tag);
		t.setPadding(0,10,0,0);
		ll.addView(t);

		final EditText input = new EditText(this);
		input.setText(log_tag);
		input.setPadding(10,10,10,10);
		ll.addView(input);

		t = new TextView(this);
		t.setText(R.string.logcat_format);
		t.setPadding(0,10,0,0);
		ll.addView(t);

		ArrayAdapter<String> log_formats = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, new String[]
			{
				getString(R.string.logcat_none),
				getString(R.string.logcat_brief),
				getString(R.string.logcat_process),
				getString(R.string.logcat_tag),
				getString(R.string.logcat_raw),
				getString(R.string.logcat_time),
				getString(R.string.logcat_threadtime),
				getString(R.string.logcat_long)
			});

		final Spinner sp = new Spinner(this);
		sp.setAdapter(log_formats);
		// Relies on the format constants matching the adapter's order.
		sp.setSelection(log_format);
		ll.addView(sp);

		t = new TextView(this);
		t.setText(R.string.logcat_filterby);
		t.setPadding(0,10,0,0);
		ll.addView(t);

		// Each box starts checked when its bit is set in log_output.
		final CheckBox cb_verbose = CreateAddCheckBox(getString(R.string.logcat_verbose), ll, ((log_output & LOG_OUTPUT_VERBOSE) > 0));
		final CheckBox cb_debug = CreateAddCheckBox(getString(R.string.logcat_debug), ll, ((log_output & LOG_OUTPUT_DEBUG) > 0));
		final CheckBox cb_info = CreateAddCheckBox(getString(R.string.logcat_info), ll, ((log_output & LOG_OUTPUT_INFO) > 0));
		final CheckBox cb_warning = CreateAddCheckBox(getString(R.string.logcat_warning), ll, ((log_output & LOG_OUTPUT_WARNING) > 0));
		final CheckBox cb_error = CreateAddCheckBox(getString(R.string.logcat_error), ll, ((log_output & LOG_OUTPUT_ERROR) > 0));
		final CheckBox cb_fatal = CreateAddCheckBox(getString(R.string.logcat_fatal), ll, ((log_output & LOG_OUTPUT_FATAL) > 0));
		final CheckBox cb_silent = CreateAddCheckBox(getString(R.string.logcat_silent), ll, ((log_output & LOG_OUTPUT_SILENT) > 0));

		builder.setView(ll);

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override public void onClick(DialogInterface dialog, int which)
			{

				// The new settings are computed into the fields, copied out, and the old values
				// restored, so nothing changes unless they are applied below.
				String old_Tag = log_tag;
				int old_Output = log_output;
				int old_Format = log_format;

				log_tag = input.getText().toString();
				// An empty tag becomes "*", which logcat filter specs treat as any tag.
				if (log_tag.length() == 0) log_tag = "*";

				// Rebuilt from zero so that only checked boxes end up set.
				log_output = 0;

				Update_LogOutput(cb_verbose.isChecked(), LOG_OUTPUT_VERBOSE);
				Update_LogOutput(cb_debug.isChecked(), LOG_OUTPUT_DEBUG);
				Update_LogOutput(cb_info.isChecked(), LOG_OUTPUT_INFO);
				Update_LogOutput(cb_warning.isChecked(), LOG_OUTPUT_WARNING);
				Update_LogOutput(cb_error.isChecked(), LOG_OUTPUT_ERROR);
				Update_LogOutput(cb_fatal.isChecked(), LOG_OUTPUT_FATAL);
				Update_LogOutput(cb_silent.isChecked(), LOG_OUTPUT_SILENT);

				// With no priority checked, the tag is also forced to "*"; BuildExec then emits no
				// -s spec at all.
				if (log_output == 0) {
					log_tag = "*";
				}

				// The spinner text is matched back against the resource strings to recover the
				// code; if nothing matches, log_format keeps its current value.
				Object so = sp.getSelectedItem();
				if (so != null)
				{
					String s = (String)so;
					if (s.equals(getString(R.string.logcat_none)))
						log_format = LOG_FORMAT_NONE;
					else if (s.equals(getString(R.string.logcat_brief)))
						log_format = LOG_FORMAT_BRIEF;
					else if (s.equals(getString(R.string.logcat_process)))
						log_format = LOG_FORMAT_PROCESS;
					else if (s.equals(getString(R.string.logcat_tag)))
						log_format = LOG_FORMAT_TAG;
					else if (s.equals(getString(R.string.logcat_raw)))
						log_format = LOG_FORMAT_RAW;
					else if (s.equals(getString(R.string.logcat_time)))
						log_format = LOG_FORMAT_TIME;
					else if (s.equals(getString(R.string.logcat_threadtime)))
						log_format = LOG_FORMAT_THREADTIME;
					else if (s.equals(getString(R.string.logcat_long)))
						log_format = LOG_FORMAT_LONG;
				}

				final String new_tag = log_tag;
				final int new_output = log_output;
				final int new_format = log_format;

				log_tag = old_Tag;
				log_output = old_Output;
				log_format = old_Format;

				// A wildcard tag or no priorities both mean an unfiltered log, so an extra
				// confirmation is asked before applying and restarting.
				if (new_tag.equals("*") || new_output == 0) {

					final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

						@Override public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE: {

									log_tag = new_tag;
									log_output = new_output;
									log_format = new_format;

									restart_intent();
									break;
								}

								case DialogInterface.BUTTON_NEGATIVE:
									break;
							}
						}

					};

					new AlertDialog.Builder(LogCatActivity.this)
						.setMessage(R.string.logcat_nofilterconfirm)
						.setPositiveButton(android.R.string.ok, listener)
						.setNegativeButton(android.R.string.no, null)
						.show();
				}
				else {

					log_tag = new_tag;
					log_output = new_output;
					log_format = new_format;

					restart_intent();
				}
			}

		});

		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();

	}

	//Appends the filter spec for one level if enabled; returns whether no spec has been appended yet
	private boolean OutputExecBuilder(StringBuilder command, int outputFlag, String priority, boolean first)
	{
		if ((outputFlag & log_output) > 0)
		{
			if (first)
			{
				first = false;
				command.append(" -s ");
			}
			else
				command.append("|");
			command.append(log_tag+":"+priority);
		}
		return first;
	}

	/**
	 * LOG_FORMAT_NONE and unknown codes add no -v option, leaving logcat's default format. The
	 * defaults (time, -1, "KioWare") give "logcat -v time -s
	 * KioWare:V|KioWare:D|KioWare:I|KioWare:W|KioWare:E|KioWare:F|KioWare:S".
	 */
	private String BuildExec()
	{
		StringBuilder command = new StringBuilder();
		command.append("logcat");

		switch (log_format)
		{
			case LOG_FORMAT_BRIEF:
				command.append(" -v brief");
				break;
			case LOG_FORMAT_PROCESS:
				command.append(" -v process");
				break;
			case LOG_FORMAT_TAG:
				command.append(" -v tag");
				break;
			case LOG_FORMAT_RAW:
				command.append(" -v raw");
				break;
			case LOG_FORMAT_TIME:
				command.append(" -v time");
				break;
			case LOG_FORMAT_THREADTIME:
				command.append(" -v threadtime");
				break;
			case LOG_FORMAT_LONG:
				command.append(" -v long");
				break;
		}

		boolean first = true;
		first = OutputExecBuilder(command, LOG_OUTPUT_VERBOSE, "V", first);
		first = OutputExecBuilder(command, LOG_OUTPUT_DEBUG, "D", first);
		first = OutputExecBuilder(command, LOG_OUTPUT_INFO, "I", first);
		first = OutputExecBuilder(command, LOG_OUTPUT_WARNING, "W", first);
		first = OutputExecBuilder(command, LOG_OUTPUT_ERROR, "E", first);
		first = OutputExecBuilder(command, LOG_OUTPUT_FATAL, "F", first);
		first = OutputExecBuilder(command, LOG_OUTPUT_SILENT, "S", first);

		return command.toString();
	}


	/**
	 * Called on the timer thread; the quick checks happen there, and all view work is posted to
	 * the main thread.
	 */
	private void PushToScreen()
	{
		if (arraylist_buffer.size() == 0 || log_pause)//The buffer is empty or the Output is paused ; no updating the visuals then
			return;

		Runnable r = new Runnable() {
			public void run()
			{

				synchronized(arraylist_buffer)
				{
					for (int i = 0; i < arraylist_buffer.size(); i++)
					{
						String line = arraylist_buffer.get(i);
						TextView tv_item = createTextViewFromLine(line);
						lv_all.addView(tv_item);
					}

					// Drops the oldest views first, so the screen keeps at most MAX_LENGTH lines.
					while(lv_all.getChildCount() > MAX_LENGTH)
					{
						lv_all.removeViewAt(0);
					}


					arraylist_buffer.clear();

					// Posted as a separate message, so it runs after this one has added the views.
					Runnable r2 = new Runnable(){
						public void run()
						{
							sv.fullScroll(ScrollView.FOCUS_DOWN);
						}
					};
					MainThreadMarshaller.post(r2);

				}
			}
		};
		MainThreadMarshaller.post(r);
	}

	private void ListenLogCat()
	{
		if (listener != null && listener.isAlive()) return;//A listening thread is already running

		if (timer == null)
		{
			timer = new Timer();
			// The first push is after 100 ms, then every 500 ms at a fixed rate.
			timer.scheduleAtFixedRate(new TimerTask() {
					@Override public void run()
					{
						PushToScreen();
					}
				}, 100, 500);//Push to screen every 500ms
		}

		Runnable r = new Runnable() {

			public void run()
			{
				// Built once when the thread starts, so new settings take effect only through
				// restart_intent.
				String execCommand = BuildExec();

				try
				{
					String line_current = null;
					Process p = Runtime.getRuntime().exec(execCommand);
					logcat_process = p;

					BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
					while ((line_current = reader.readLine()) != null)
					{
						// While paused no lines are read, so none are buffered or shown.
						while (log_pause)
						{
							try {Thread.sleep(100);}catch (InterruptedException ie) {}//Sleep instead of spinning while paused
						}
						while (arraylist_buffer.size() > MAX_LENGTH)//Wait until the buffer has been drained
						{
							try {Thread.sleep(250);}catch (InterruptedException ie) {}
						}

						// Locks the same list that the UI-thread drain locks, so a line is never
						// added mid-drain.
						synchronized(arraylist_buffer)
						{
							arraylist_buffer.add(line_current);
						}
					}
				}
				catch (IOException e) {};
			}
		};
		listener = new Thread(r);
		listener.start();
	}

	/**
	 * Gets the priority letter from a fixed position for each format: the first character for
	 * brief, process, tag and none; index 19 for time; index 31 for threadtime; and index 33 for
	 * bracketed long-format header lines. Raw, too-short lines and other long-format lines stay
	 * "V".
	 */
	private TextView createTextViewFromLine(String line)
	{
		TextView tv = new TextView(this);

		//Parse Level
		String level = "V";

		if (line != null)
		{
			switch (log_format)
			{
				case LOG_FORMAT_BRIEF:
				case LOG_FORMAT_PROCESS:
				case LOG_FORMAT_TAG:
				case LOG_FORMAT_NONE: {
					if (line.length() > 1)
						level = line.substring(0, 1);

					break;
				}

				case LOG_FORMAT_TIME: {
					if (line.length() > 19)
						level = line.substring(19, 20);

					break;
				}

				case LOG_FORMAT_THREADTIME: {
					if (line.length() > 31)
						level = line.substring(31, 32);

					break;
				}

				case LOG_FORMAT_LONG: {
					if (line.startsWith("[") && line.endsWith("]") && line.length() > 33)
						level = line.substring(33, 34);

					break;
				}
			}
		}

		//Format Based on Level
		Spannable text = new SpannableString(line);
		int color = Color.WHITE;

		if (!level.equals("V"))
		{
			if (level.equals("D"))
				color = Color.BLUE;
			else if (level.equals("I"))
				color = Color.GREEN;
			else if (level.equals("W"))
				color = Color.YELLOW;
			else if (level.equals("E") || level.equals("F") || level.equals("S"))
				color = Color.RED;
		}

		// Colours the whole line with a single span.
		text.setSpan(new ForegroundColorSpan(color), 0, text.length(), 0);
		tv.setText(text);

		return tv;
	}

	/**
	 * Returns null when external storage isn't mounted. Otherwise it prefers an existing
	 * .kiowaredata folder, and failing that creates the app data folder and passes it to the media
	 * scanner.
	 */
	public static File getStorageDir(Context context)
	{
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			return null;

		File root = Environment.getExternalStorageDirectory();
		File dataDir = new File(root, ".kiowaredata");
		if (dataDir.exists())
			return dataDir;

		File appDir = new File(root, "Android/data/com.cyroria.kioware.client.mobile.app");
		if (!appDir.exists())
		{
			appDir.mkdirs();
			MediaScannerConnection.scanFile(context, new String[]{appDir.getAbsolutePath()}, null, null);
		}
		return appDir;
	}
}
