/*
 * Runs an export with the chosen delimiter off the calling thread and posts one message with the
 * outcome to the supplied Handler.
 */
package alrolor.iou.core.business;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import alrolor.iou.core.data.Backup;

public class ExportThread extends Thread {
	Handler mHandler;
	String expDelimiter;
	
	public ExportThread(Handler h, String export_delimiter) {
		mHandler = h;
		expDelimiter = export_delimiter;
	}
	
	public void run() {
		String res[] = Backup.performExport(expDelimiter);
		Message msg = mHandler.obtainMessage();
        Bundle b = new Bundle();
        b.putInt("total", 100);
        b.putString("result", res[1]);
        // The Bundle keys match the backup thread's message, so one handler can read both.
        b.putBoolean("ok", res[0].equals("0"));
        msg.setData(b);
        mHandler.sendMessage(msg);
	}
	
}
