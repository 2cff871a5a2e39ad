/*
 * Shows download tasks in a list with pause, resume/start and cancel buttons. On create it loads
 * Bean rows from FinalDb and adds five sample tasks when the table is empty. It queues every bean
 * in waitArray and passes both arrays to DownloadHelper, which moves beans into workArray as it
 * gives them downloaders. The adapter lists workArray entries first, then waitArray entries.
 * DownloadHelper reports progress and state changes through refreshHandler, which redraws progress
 * bars or the whole list. onDestroy kills the downloaders.
 */
package com.valdelio.ebooksystem_politics.data.downloader;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valdelio.ebooksystem_politics.R;

import java.util.List;

import net.tsz.afinal.FinalDb;

public class DownloadActivity extends Activity {

	// 成员变量
	private int maxThread = 2;
	DownloadHelper downHelper;
	private LayoutInflater inflater;
	ViewHolder holder;
	private ListView lv;
	private int taskSize = 5;// 任务数
	List<Bean> list;
	/**
	 * Beans that currently hold a downloader slot, filled by DownloadHelper; they take the first
	 * list positions.
	 */
	private DynamicArray<Bean> workArray;
	/**
	 * Beans not yet given a slot; they follow the workArray entries in the list.
	 */
	private DynamicArray<Bean> waitArray;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download_activity);
		lv = (ListView) findViewById(R.id.listView1);
		// The sample beans are built on every create, but they are stored only when no rows exist.
		Bean[] beanArray = new Bean[taskSize];
		workArray = new DynamicArray<Bean>();
		waitArray = new DynamicArray<Bean>();
		// 添加假数据
		// 注意URL应该是需要下载的真实URL
		for (int i = 0; i < beanArray.length; i++) {
			beanArray[i] = new Bean(
					"AA_" + i,
					"http://dldir1.qq.com/qqfile/QQforMac/QQ_V3.1.1.dmg",
					"QQ_V3.1.1_" + i + ".dmg", Conf.State_WAITTASK, 0); // 标题各不相同：下载的文件以标题命名
		}
		List<Bean> list = FinalDb.create(this).findAll(Bean.class);
		// After seeding, the list is read again so it holds the stored rows instead of being
		// empty.
		if (list.size() == 0) {
			for (int i = 0; i < beanArray.length; i++) {
				FinalDb.create(this).save(beanArray[i]);
			}
			list = FinalDb.create(this).findAll(Bean.class);
		}
		for (Bean bean : list) {
			System.out.println("id:" + bean.getId() + ",title:"
					+ bean.getTitle() + ",url:" + bean.getUrl()
					+ ",isEnabled:" + bean.getIsEnabled() + ",isFinished:"
					+ bean.getIsFinished() + ",cZise:"
					+ bean.getCompleteSize() + ",percent:"
					+ bean.getPercent());
		}
		// Every stored bean goes into the wait queue, finished ones included; DownloadHelper drops
		// finished beans when it polls them.
		for (Bean bean : list) {
			waitArray.insert(bean);
		}
		downHelper = new DownloadHelper(this, maxThread, waitArray, workArray,
				refreshHandler);
		// This only assigns up to maxThread waiting beans to new downloaders and starts none of
		// them; the rows show start buttons until the user presses one.
		downHelper.initDownloaders();
		inflater = LayoutInflater.from(this);
		// The adapter is set after inflater and downHelper exist, because getView uses both.
		lv.setAdapter(myAdapter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		downHelper.kill();
	}

	class ViewHolder {
		ProgressBar progressBar;
		Button pauseBtn, cancelBtn, resumeBtn;
		Button waitingBtn;
		TextView title;
		RelativeLayout level_1, level_2, level_3;
	}

	BaseAdapter myAdapter = new BaseAdapter() {

		@Override
		public int getCount() {
			// Item count spans both queues, so it changes whenever DownloadHelper moves a bean or
			// a cancel removes one.
			return waitArray.size() + workArray.size();
		}

		@Override
		public Object getItem(int position) {
			Bean bean;
			// Positions below workArray's size index workArray; the rest are shifted down. With 2
			// working and 3 waiting beans, position 3 maps to waitArray index 1.
			if (position < workArray.size()) {
				bean = workArray.getObjectAt(position);
			} else {
				bean = waitArray.getObjectAt(position - workArray.size());
			}
			return bean;
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so the list does not use item ids to tell rows apart.
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			Bean bean;
			if (position < workArray.size()) {
				bean = workArray.getObjectAt(position);
			} else {
				bean = waitArray.getObjectAt(position - workArray.size());
			}
			final Bean bean1 = bean;
			// This is null for a bean that no downloader slot holds, such as any bean still in
			// waitArray.
			final Downloader downloader = downHelper
					.getDownloaderByGuid(bean.getGuid());
			// A fresh row is inflated on every call and convertView is not reused, so the id set
			// at the end always belongs to this new view.
			convertView = inflater.inflate(R.layout.download_list_item, null);// 不设置就显示不出来
			ProgressBar progressBar = (ProgressBar) convertView
					.findViewById(R.id.download_progress);
			Button pauseBtn = (Button) convertView
					.findViewById(R.id.download_btn_pause);
			Button cancelBtn = (Button) convertView
					.findViewById(R.id.download_btn_cancel);
			Button resumeBtn = (Button) convertView
					.findViewById(R.id.download_btn_resume);
			Button waitCancelBtn = (Button) convertView
					.findViewById(R.id.wait_btn_cancel);
			RelativeLayout download_level = (RelativeLayout) convertView
					.findViewById(R.id.download_level);
			RelativeLayout waiting_level = (RelativeLayout) convertView
					.findViewById(R.id.waiting_level);
			RelativeLayout finish_level = (RelativeLayout) convertView
					.findViewById(R.id.finish_level);
			TextView title = (TextView) convertView
					.findViewById(R.id.download_title);
			progressBar.setProgress(bean.getPercent());
			title.setText(bean.getTitle());
			String guid = bean.getGuid();
			// Three cases pick which layer is visible: an enabled bean shows download controls
			// with pause or resume chosen by the downloader's state; a finished bean shows the
			// finish layer; otherwise a bean with a downloader shows the controls with a start
			// label, and one without shows the waiting layer.
			if (bean.getIsEnabled() == Conf.TRUE) {
				download_level.setVisibility(View.VISIBLE);
				waiting_level.setVisibility(View.INVISIBLE);
				finish_level.setVisibility(View.INVISIBLE);
				if (downloader.getstate() == Conf.State_DOWNLOAD) {
					resumeBtn.setVisibility(View.INVISIBLE);
					pauseBtn.setVisibility(View.VISIBLE);
				} else {
					resumeBtn.setVisibility(View.VISIBLE);
					pauseBtn.setVisibility(View.INVISIBLE);
					resumeBtn.setText("继续");
				}
			} else if (bean.getIsFinished() == Conf.TRUE) {
				download_level.setVisibility(View.INVISIBLE);
				waiting_level.setVisibility(View.INVISIBLE);
				finish_level.setVisibility(View.VISIBLE);
			} else {
				System.out.println("--开始/等待--");
				if (downloader != null) {
					download_level.setVisibility(View.VISIBLE);
					waiting_level.setVisibility(View.INVISIBLE);
					finish_level.setVisibility(View.INVISIBLE);
					resumeBtn.setText("开始");
				} else {
					download_level.setVisibility(View.INVISIBLE);
					waiting_level.setVisibility(View.VISIBLE);
					finish_level.setVisibility(View.INVISIBLE);
				}
			}
			pauseBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					downloader.pause();
				}
			});
			// The same button both resumes and first-starts a task: it calls recovery when the
			// downloader is active and start otherwise.
			resumeBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (downloader != null && downloader.isActive()) {
						downloader.recovery();
						System.out.println("--recovery--");
					} else {
						downloader.start();
						System.out.println("--start--");
					}
				}
			});
			cancelBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					downloader.cancel();
				}
			});
			// For a working row this only cancels the downloader; the row leaves workArray later,
			// when refreshHandler gets State_CANCEL. For a waiting row it removes the bean from
			// waitArray, deletes its database row and redraws at once.
			waitCancelBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (position < workArray.size()) {
						downloader.cancel();
					} else {
						waitArray.delete(position - workArray.size());
						BeanHelper.delete(DownloadActivity.this, bean1);
						myAdapter.notifyDataSetChanged();
					}
				}
			});

			// The row id is set to its list position so refreshHandler can find visible rows with
			// lv.findViewById(position).
			convertView.setId(position);
			return convertView;
		}

	};

	// 定时更新UI
	private Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int firstV, lastV, thisId;
			switch (msg.what) {
			// For each visible position, this finds the row whose id equals that position and sets
			// its bar from the workArray bean at the same index, without rebuilding the list.
			case Conf.State_DOWNLOAD:// 更新进度
				firstV = lv.getFirstVisiblePosition();
				lastV = lv.getLastVisiblePosition();
				for (int i = firstV; i <= lastV; i++) {
					View cell = lv.findViewById(i);// 根据ListView当前的ID查找其子view
					if (cell != null) {
						thisId = cell.getId();// 获取子view的唯一标识id
						Bean bean = workArray.getObjectAt(i);
						if (bean != null) {
							ProgressBar progress = (ProgressBar) cell
									.findViewById(R.id.download_progress);
							progress.setProgress(bean.getPercent());
						}
					}
				}
				break;
			// Finish and general state changes rebuild every row, so the layers and buttons are
			// chosen again from the beans' current values.
			case Conf.State_FINISH:// finished
				myAdapter.notifyDataSetChanged();
				break;
			case Conf.MSG_STATECHANGED:// started,paused,resumed
				myAdapter.notifyDataSetChanged();
				break;
			case Conf.State_CANCEL:// canceled
				// The cancel message carries the guid in msg.obj. The matching bean is dropped
				// from workArray, and refreshDownloaderArray then gives idle slots the next
				// waiting beans before the list is redrawn.
				String guid = (String) msg.obj;
				for (int i = 0; i < workArray.size(); i++) {
					Bean tBean = workArray.getObjectAt(i);
					if (tBean.getGuid().equals(guid)) {
						workArray.delete(i);
					}
				}
				downHelper.refreshDownloaderArray();
				myAdapter.notifyDataSetChanged();
				break;
			}
		}
	};

}
