/*
 * Shows the progress of a file update. An Update runs on a background thread and posts codes to a
 * Handler on the main looper, which turns each code into status text and a progress-bar position.
 * The handler reads mUpdate's counters directly when a message arrives, so it is assigned before
 * the thread starts.
 */
package www.xdsw.Aoe.baidu;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ProgressBar;
import android.widget.TextView;

import www.xdsw.Aoe.update.Update;

public class UpdateActivity extends Activity {
	public Update mUpdate;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update);
		final TextView status = findViewById(R.id.status);
		final ProgressBar progress = findViewById(R.id.progress);
		
		mUpdate = new Update(this);
		mUpdate.mMsgHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
				case 3:			//开始下载
					// The bar's maximum is set once from mAllWillDownSize; each later progress
					// message moves it with mAllDownedSize.
					progress.setMax(mUpdate.mAllWillDownSize);
					status.setText(R.string.update_begin);
					break;
				case 0:
				case 1:			//下载中
					progress.setProgress(mUpdate.mAllDownedSize);
					// mDownFileIndex counts from zero, so index 0 of 2 files shows as 1 of 2.
					status.setText(getString(R.string.update_progress, mUpdate.mDownFileIndex + 1, mUpdate.mDownFileCount));
					break;
				case 2:
					status.setText(R.string.update_done);
					break;
				// Codes not listed here, such as -3, leave the text unchanged.
				case -1:
					status.setText(R.string.update_failed);
					break;
				case -2:
					status.setText(R.string.update_no_server);
					break;
				}
			}
		};
		
		new Thread() {			//网络不能在主线程上
			@Override
			public void run()
			{
				// Run blocks until the update ends, so it runs here and talks back only through
				// mMsgHandler.
				mUpdate.Run();
			}
		}.start();
	}
}
