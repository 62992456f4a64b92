/*
 * Shows the server log file in a text view. The file is reloaded on create, on every resume and
 * from a refresh menu item, and a clear item deletes the file after a yes/no dialog. Each load
 * reads the file on a background thread while a cancelable progress dialog is shown. The text is
 * then handed back to the UI thread, which sets it and dismisses the dialog. Cancelling the dialog
 * finishes the activity.
 */
package de.fentelix.android.pawserver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class LogFileActivity extends AppCompatActivity {

	/**
	 * Built once, when the class initializes, from PawServerActivity.INSTALL_DIR.
	 */
	public static String SERVER_LOG_FILE = PawServerActivity.INSTALL_DIR + "/logs/server.log";
	
	private Activity activity;
	private TextView textLogFile;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        // Build.VERSION.SDK is a string, so it is parsed before comparing. requestWindowFeature
        // must run before setContentView, which is why it comes first.
        if(Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.HONEYCOMB) {
        	requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        setContentView(R.layout.logviewer);
        textLogFile   = ((TextView)this.findViewById(R.id.textLogfile));
        loadLogFile();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Android calls onResume right after onCreate, so a fresh launch reads the file twice.
    	loadLogFile();
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.activity_logviewer_menu, menu);
		return true;
	}

    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem clearLog = menu.findItem(R.id.menu_logviewer_clear);
		// The clear item is hidden while the view is empty, for example when the file is missing
		// or was just deleted.
		clearLog.setVisible(textLogFile.getText().length()>0);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_logviewer_refresh:
			loadLogFile();
			break;
		case R.id.menu_logviewer_clear:
			// 1. Instantiate an AlertDialog.Builder with its constructor
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// 2. Chain together various setter methods to set the dialog characteristics
            builder.setMessage(R.string.logviewer_dialog_message_clear_log)
                   .setCancelable(false).setPositiveButton(R.string.button_yes,
                    new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    	// The delete result is ignored. The reload that follows shows empty text
                    	// once the file is gone, because readFileToString then returns an empty
                    	// string.
                    	new File(SERVER_LOG_FILE).delete();
                    	loadLogFile();
                    }
                 }).setNegativeButton(R.string.button_no,
                 new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                         dialog.cancel();
                  }
            });
			// 3. Get the AlertDialog from create()
            AlertDialog alert = builder.create();
            alert.setTitle(R.string.menu_logviewer_clear);
            alert.setIcon(R.drawable.dialog_question);
			alert.show();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	private void loadLogFile() {
		    // Finishing the activity does not stop the reader thread, which still posts its text
		    // afterwards.
		    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        		public void onCancel(DialogInterface dialog) {
        			activity.finish();
        		};
        	};
    	    final ProgressDialog dialog = 
        	ProgressDialog.show(activity, "", 
        			activity.getResources().getString(R.string.msg_please_wait), true);
        	dialog.setCancelable(true);
    		dialog.setOnCancelListener(cancelListener);
    		dialog.show();
            new Thread() {
      	      public void run() {
      	    	// The file is read off the UI thread. The view is updated and the dialog dismissed
      	    	// through runOnUiThread, because views may only be touched from the main thread.
      	    	final String logText = readFileToString(new File(SERVER_LOG_FILE));
      	    	activity.runOnUiThread(new Runnable() {
  	      			@Override
  	      			public void run() {
  	      	    		textLogFile.setText(logText);
          			    dialog.dismiss();
  	      			}
  	      		});
      	      }
      	    }.start();
	}
	
	/**
	 * Appends "\n" after every line read, so "a\nb" without a trailing newline becomes "a\nb\n". A
	 * missing file raises FileNotFoundException, which is an IOException, and yields whatever was
	 * read so far, often an empty string.
	 */
	private String readFileToString(File file) {
		FileReader reader = null;
		StringBuffer strBuf = new StringBuffer();
		try {
			reader = new FileReader(file );
			BufferedReader br = new BufferedReader(reader);
			String line=null;
			while(true) {
				line = br.readLine();
				if(line==null) break;
				strBuf.append(line).append("\n");
			}
		}
	    catch (IOException ex) {
	    	ex.printStackTrace();
	    }
	    finally {
	        if(reader!=null)
	    	   try { reader.close(); }
	           catch (IOException ex) { }
	    }
	    return strBuf.toString();
	}

}
