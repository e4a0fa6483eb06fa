/*
 * Runs a firmware update of a connected wristband over Bluetooth LE. On start it sends two
 * QueryNetworkDataAsyncTask requests to ask a server whether a newer bootloader image or a newer
 * application image exists. Each image it gets is saved in the Zeroner folder on external storage,
 * as bootloader.hex or V6.hex. Tapping the progress ring writes the band's update command, clears
 * the saved device address and stops TimeService. A scan then finds a device advertising the
 * update service and hands the chosen image to DfuService. DFU broadcasts move the ring, and
 * Myhandler message codes 1 to 5 sequence every timed step.
 */
package com.telrevio.activity;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.telrevio.abroad.R;
import com.telrevio.bluebooth.WristBandDevice;
import com.telrevio.common.FileUtils;
import com.telrevio.common.TimeService;
import com.telrevio.common.ZeronerApplication;
import com.telrevio.firmwareDFU.DfuService;
import com.telrevio.moldel.FMdeviceInfo;
import com.telrevio.moldel.FwupdateResponse;
import com.telrevio.moldel.Fwupdaterequest;
import com.telrevio.moldel.UserConfig;
import com.telrevio.scanner.ScannerServiceParser;
import com.telrevio.task.NewAgreementBackgroundThreadManager;
import com.telrevio.task.QueryNetworkDataAsyncTask;
import com.telrevio.task.WriteOneDataTask;
import com.telrevio.util.Base64;
import com.telrevio.util.Constants;
import com.telrevio.util.LogUtil;
import com.telrevio.util.Utils;
import com.telrevio.view.TasksCompletedView;
import com.telrevio.widgets.dialog.BottomDialog;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import no.nordicsemi.android.dfu.DfuBaseService;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 固件升级界面
 */
public class HardwareUpdateActivity extends BaseActivity{
    /**
     * Milliseconds a scan runs before mStopScan ends it; 60000 ms is one minute, counted from the
     * latest startScan call.
     */
    private static final long SCAN_DURATION = 60000;
    private Context mContext;
    @ViewInject(R.id.button_back_menu)
    private Button backTomenu;
    private BluetoothAdapter mBluetoothAdapter;
    private Myhandler mHandler;
    @ViewInject(R.id.tasks_view)
    private TasksCompletedView mProgressBar;
    /**
     * Set when the scan callback starts a bootloader transfer and cleared for an application
     * transfer. updateProgressBar reads it at completion to choose between the Bluetooth-restart
     * dialog and a rescan.
     */
    private boolean bootloaderFlag=false;
    @ViewInject(R.id.error_message_push)
    private TextView error_message;
    /**
     * Version from the bootloader query reply; the scan callback compares an advertised name's
     * last digit against it. It stays 0 until that reply is handled.
     */
    private int serviceVersion;
    /**
     * Pending download handles, kept so both exit paths can cancel them; each is null until its
     * download starts.
     */
    private HttpHandler httpHandler;
    private HttpHandler bootloaderHttpHandler;
    private boolean isScanning=false;
	/**
	 * Holds the address that message 1 reads and then clears in UserConfig, so it can be written
	 * back on exit or when a transfer ends. It stays null if message 1 never ran.
	 */
	private String deviceName;
	/**
	 * Last digit taken from an advertised name; read only inside the scan callback.
	 */
	private String version = "3";
    private  @ViewInject(R.id.iwown_watch_name)
    TextView iwownName;

    private @ViewInject(R.id.iwown_model)
    TextView iwown_model;

    private @ViewInject(R.id.iwown_barcode)
    TextView iwown_barcode;

    private @ViewInject(R.id.iwown_version_code)
    TextView iwown_version_code;

    private @ViewInject(R.id.iwown_date)
    TextView iwown_date;

    private @ViewInject(R.id.iwown_power)
    TextView power;

    /**
     * Comes from saved JSON, or is an empty object while the info request is pending. It is null
     * when there is no saved info and no connection; every read of it sits behind an isConnected
     * check.
     */
    private FMdeviceInfo fMdeviceInfo;

    /**
     * Device info is loaded before initView, because initView and both queries read fMdeviceInfo.
     * The handler and adapter are also created first, because initView posts a scan message.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hardware);

        ViewUtils.inject(this);
        setTitleText(R.string.firmwareupdate_version_update);
        mContext=this;
        // Saved JSON wins. Only without it, and with a live connection, is the info request
        // written to the band, and an empty FMdeviceInfo stands in meanwhile.
        if (!TextUtils.isEmpty(UserConfig.getInstance(mContext).getDevicesInfo())) {
        	fMdeviceInfo=jsonToFMdeviceInfo(UserConfig.getInstance(mContext).getDevicesInfo());
		}else if (WristBandDevice.getInstance(mContext).isConnected()) {
			byte[] data= WristBandDevice.getInstance(mContext).getFmVersionInfo();
			WriteOneDataTask task=new WriteOneDataTask(mContext, data);
			 NewAgreementBackgroundThreadManager.getInstance().addTask(task);
			 fMdeviceInfo=new FMdeviceInfo();
		}

        mHandler = new Myhandler();
		BluetoothManager manager=(BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter=manager.getAdapter();
		// Stays false while this screen runs the update; both exit paths set it back to true.
		ZeronerApplication.flag=false;

		// Both downloads and every DFU file path point inside this folder.
		FileUtils.creatSDDir("Zeroner");
		initView();

        // A system font setting of es picks the Spanish toast; any other value shows the English
        // one.
        if(UserConfig.getInstance(mContext).getSysFont().equalsIgnoreCase("es")){
            Toast.makeText(mContext,"Quizá necesite dar permisos a la aplicación Zeroner para escribir en el almacenamiento del dispositivo.",Toast.LENGTH_LONG).show();
        }else {
            Toast.makeText(mContext, "Pls do priority to comfirm there is existance \'Zeroner\' file in SD card, If not,pls create it manually.", Toast.LENGTH_LONG).show();
        }
    }

    private void initView(){
    	// Message 2 starts an LE scan after 2 s, so a device already advertising the update
    	// service is picked up without a tap.
    	mHandler.sendEmptyMessageDelayed(2, 2000);
    	mProgressBar.setOnClickListener(startUpdateListener);
    	// The ring stays unclickable until the application download succeeds or a scan finds a
    	// target.
    	mProgressBar.setClickable(false);
    	// Both queries start here and run independently, each with its own listener.
    	checkFmVersionBootloader();
    	checkFmVersion();
        iwownName.setText(R.string.iwown_watch_name);

        power.setText(getString(R.string.iwown_power, UserConfig.getInstance(mContext).getPower()) + "%");

		if (WristBandDevice.getInstance(mContext).isConnected()) {
			// A model string containing 5+ is shown as I5 Plus; any other model is shown as it
			// stands.
			if (fMdeviceInfo.getModel().indexOf("5+")!=-1) {
				iwown_model.setText(getString(R.string.iwown_model, "I5 Plus"));
			}else {
				iwown_model.setText(getString(R.string.iwown_model, fMdeviceInfo.getModel()));
			}
			iwown_barcode.setText(getString(R.string.iwown_product_barcode, fMdeviceInfo.getBleAddr()));
			iwown_version_code.setText(getString(R.string.iwown_fm_version,fMdeviceInfo.getSwversion()));
		}
    }

    /**
     * Undoes the screen's setup before finishing: it deletes the bootloader file, restores the
     * saved address and restarts TimeService, which message 1 stopped. It also cancels the
     * downloads and the scan.
     */
    @OnClick(R.id.button_back_menu)
    public void backToMenu(View view){
		FileUtils.deleteFile("/Zeroner/bootloader.hex");
    	ZeronerApplication.flag=true;
		// The address is restored only when message 1 cleared it; otherwise UserConfig still holds
		// it.
		if (deviceName!=null) {
			UserConfig.getInstance(mContext).setDerviceAddress(deviceName);
			UserConfig.getInstance(mContext).save(mContext);
		}
    	Intent intent=new Intent(mContext, TimeService.class);
    	startService(intent);
    	if (httpHandler!=null) {
			httpHandler.cancel();
		}
		if (bootloaderHttpHandler!=null) {
			bootloaderHttpHandler.cancel();
		}
    	stopScan();
    	finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Request code 50 comes from the Bluetooth settings screen opened by the message 4 dialog;
    	// returning from it shows the dfu_app_error text.
    	if (requestCode != 50) return;
    	error_message.setText(R.string.dfu_app_error);
    }
    /**
     * Tap handler for the progress ring; the ring is armed only by a successful application
     * download, a scan match or a finished bootloader transfer.
     */
    private View.OnClickListener startUpdateListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			String power=UserConfig.getInstance(mContext).getPower();
			// An empty stored battery level blocks the update with the low-power toast; any
			// non-empty value passes.
			if(TextUtils.isEmpty(power)){
				Toast.makeText(mContext, R.string.dfu_prower_low, Toast.LENGTH_SHORT).show();
				return;
			}
            // Message 1 sends the update command now, and message 2 rescans 5 s later, after the
            // band has been sent that command.
            mHandler.sendEmptyMessage(1);
            mHandler.sendEmptyMessageDelayed(2, 5000);
            if (bootloaderFlag) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    }
                },5000);
            }
		}
	};
    /**
     * Does the same cleanup as backToMenu when the back key is pressed, but without finish();
     * super.onKeyDown then handles the key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
			ZeronerApplication.flag=true;
			FileUtils.deleteFile("/Zeroner/bootloader.hex");
			if (deviceName!=null) {
				UserConfig.getInstance(mContext).setDerviceAddress(deviceName);
				UserConfig.getInstance(mContext).save(mContext);
			}
			Intent intent=new Intent(mContext, TimeService.class);
			startService(intent);
			stopScan();
			if (httpHandler!=null) {
				httpHandler.cancel();
			}
			if (bootloaderHttpHandler!=null) {
				bootloaderHttpHandler.cancel();
			}
        }

        return super.onKeyDown(keyCode, event);
    }
    /**
     * 对版本进行判断
     */
	private void checkFmVersion(){
		// Asks the server whether a newer application image exists for this model and current
		// version; fmVersionListener acts on the reply.
		mProgressBar.setProgressText(getString(R.string.dfu_version_check));
  	  QueryNetworkDataAsyncTask networkDataAsyncTask = new QueryNetworkDataAsyncTask(this,
				R.string.message_login_loading, R.string.message_login_success, false, fmVersionListener);
        Fwupdaterequest fwupdaterequest = new Fwupdaterequest();
        fwupdaterequest.setUid(UserConfig.getInstance(mContext).getNewUID());
        fwupdaterequest.setPassword(UserConfig.getInstance(mContext).getPassword());
        if (WristBandDevice.getInstance(mContext).isConnected()) {
			// The model is sent with a _font suffix, and needFW is 1 on both queries.
			fwupdaterequest.setDevicemodel(fMdeviceInfo.getModel()+"_font");
			fwupdaterequest.setNeedFW(1);
			// oadmode 2 maps to the Nordic platform and 0 or 1 to TI; any other value leaves the
			// platform unset.
			if (fMdeviceInfo.getOadmode()==2) {
				fwupdaterequest.setPlatform("Nordic");
			}else if (fMdeviceInfo.getOadmode()==1 || fMdeviceInfo.getOadmode()==0) {
				fwupdaterequest.setPlatform("TI");
			}
			fwupdaterequest.setDeviceversion(fMdeviceInfo.getIntSwversion());
        	String requestJson= fwupdaterequest.toJson();
            // The request JSON travels Base64-encoded inside the map that Utils.getRequestMap
            // builds under the fwupdaterequest key.
            String encodedRequest = Base64.encode(requestJson.getBytes());
            HashMap<String, Object> requestMap = Utils.getRequestMap("fwupdaterequest", encodedRequest);
            QueryNetworkDataAsyncTask.QueryNetworkDataParam param = new QueryNetworkDataAsyncTask.QueryNetworkDataParam(
					"fwupdaterequest", requestMap);
			// Nothing is sent when the band is not connected, so no download happens and the ring
			// keeps its version-check text.
			networkDataAsyncTask.execute(param);
		}
	}
	/**
	 * 查询 bootloader 固件版本
	 */
	private void checkFmVersionBootloader(){
		// Queries the bootloader image under the fixed model I5+-DFU with device version 0. The
		// request is still sent only while connected.
		mProgressBar.setProgressText(getString(R.string.dfu_version_check));
		QueryNetworkDataAsyncTask networkDataAsyncTask = new QueryNetworkDataAsyncTask(this,
				R.string.message_login_loading, R.string.message_login_success, false,bootloaderFmVersionListener);
		Fwupdaterequest fwupdaterequest = new Fwupdaterequest();
		fwupdaterequest.setUid(UserConfig.getInstance(mContext).getNewUID());
		fwupdaterequest.setPassword(UserConfig.getInstance(mContext).getPassword());
		fwupdaterequest.setDevicemodel("I5+-DFU");
		fwupdaterequest.setNeedFW(1);
		if (WristBandDevice.getInstance(mContext).isConnected()) {
			if (fMdeviceInfo.getOadmode()==2) {
				fwupdaterequest.setPlatform("Nordic");
			}else if (fMdeviceInfo.getOadmode()==1 ||fMdeviceInfo.getOadmode()==0) {
				fwupdaterequest.setPlatform("TI");
			}
			fwupdaterequest.setDeviceversion(0);
			String requestJson= fwupdaterequest.toJson();
			String encodedRequest = Base64.encode(requestJson.getBytes());
			HashMap<String, Object> requestMap = Utils.getRequestMap("fwupdaterequest", encodedRequest);
			QueryNetworkDataAsyncTask.QueryNetworkDataParam param = new QueryNetworkDataAsyncTask.QueryNetworkDataParam(
					"fwupdaterequest", requestMap);
			networkDataAsyncTask.execute(param);
		}
	}
	/**
	 * check是否需要下载
	 */
    private  QueryNetworkDataAsyncTask.OnTaskEndedListener  fmVersionListener=new  QueryNetworkDataAsyncTask.OnTaskEndedListener() {

		// Result 0 means a reply is stored and is acted on; 2001 shows the login error toast; any
		// other code does nothing.
		@Override
		public void onTaskEnded(int resultCode) {
			if (resultCode == 0) {
				// Parses the JSON that UserConfig holds under getFmVersionInfo; the bootloader
				// listener reads the same entry.
				FwupdateResponse fwupdateinfo=jsonToObj(UserConfig.getInstance(mContext).getFmVersionInfo());
				int needUpdate=fwupdateinfo.getNeedupdate();
				if (needUpdate==1) {
					 String fw=fwupdateinfo.getFw();
					 HttpUtils httpUtils=new HttpUtils();
					 // Any old V6.hex is deleted and recreated empty before downloading; if that
					 // delete returns false, deleteFlag stays false and no download starts.
					 File firmwareFile=new File(Environment.getExternalStorageDirectory(),"/Zeroner/V6.hex");
					  boolean deleteFlag=false;
					  try {
						 if (firmwareFile.exists()) {
							 deleteFlag= FileUtils.deleteFile("/Zeroner/V6.hex");
							 firmwareFile.createNewFile();
						}else {
							firmwareFile.createNewFile();
							deleteFlag=true;
						}
						if (deleteFlag) {
	            			httpHandler=httpUtils.download(fw, firmwareFile.getPath(), null, false, true, new RequestCallBack<File>() {

	            				@Override
	            				public void onLoading(long total, long current,
	            						boolean isUploading) {
	            				}
	            				@Override
	            				public void onFailure(HttpException arg0, String arg1) {
	            					// A failed download shows Fail and keeps the ring unclickable.
	            					LogUtil.i("错误信息"+arg1);
	            					 mProgressBar.setProgressText("Fail");
	            					 mProgressBar.setClickable(false);
	            				}

	            				@Override
	            				public void onSuccess(ResponseInfo<File> arg0) {
	            					 // Success arms the ring with the update text, so the user can
	            					 // now start the update.
	            					 mProgressBar.setProgressText(getString(R.string.activity_update_text));
	            					 mProgressBar.setClickable(true);
	            				}
	            			});
						}
					} catch (IOException e1) {
						// A file-creation error also ends in Fail, with no download started.
						e1.printStackTrace();
						mProgressBar.setProgressText("Fail");
					}
				}else {
					// Any needupdate value other than 1 shows the dfu_version_more text and
					// downloads nothing.
					mProgressBar.setProgressText(getString(R.string.dfu_version_more));
				}

			} else if (resultCode == 2001) {
				Toast.makeText(mContext, R.string.message_login_error, Toast.LENGTH_SHORT).show();
			}
		}
	};
	/**
	 * bootloader 固件下载
	 */
	private  QueryNetworkDataAsyncTask.OnTaskEndedListener  bootloaderFmVersionListener=new  QueryNetworkDataAsyncTask.OnTaskEndedListener() {
		// Handles the bootloader reply. serviceVersion is stored before needupdate is checked, so
		// the scan comparison has it even when no bootloader download is needed.
		@Override
		public void onTaskEnded(int resultCode) {
			if (resultCode == 0) {
				FwupdateResponse fwupdateinfo=jsonToObj(UserConfig.getInstance(mContext).getFmVersionInfo());
				int needUpdate=fwupdateinfo.getNeedupdate();
				serviceVersion=fwupdateinfo.getDeviceversion();
				if (needUpdate==1) {
					String fw=fwupdateinfo.getFw();
					HttpUtils httpUtils=new HttpUtils();
					// Same delete-and-recreate step as for V6.hex, but the download call sits
					// outside the try, so it runs only when deleteFlag became true.
					File firmwareFile=new File(Environment.getExternalStorageDirectory(),"/Zeroner/bootloader.hex");
					boolean deleteFlag=false;
					try {
						if (firmwareFile.exists()) {
							deleteFlag= FileUtils.deleteFile("/Zeroner/bootloader.hex");
							firmwareFile.createNewFile();
						}else {
							firmwareFile.createNewFile();
							deleteFlag=true;
						}
					} catch (IOException e1) {
						e1.printStackTrace();
						mProgressBar.setProgressText("Fail");
					}
					if (deleteFlag) {
						bootloaderHttpHandler=httpUtils.download(fw, firmwareFile.getPath(), null, false, true, new RequestCallBack<File>() {

							@Override
							public void onLoading(long total, long current,
												  boolean isUploading) {
							}
							@Override
							public void onFailure(HttpException arg0, String arg1) {
								LogUtil.i("错误信息"+arg1);
								mProgressBar.setProgressText("Fail");
								mProgressBar.setClickable(false);
							}

							// Success leaves the ring untouched; only the application download
							// arms it.
							@Override
							public void onSuccess(ResponseInfo<File> arg0) {

							}
						});
					}
				}
			} else if (resultCode == 2001) {
				Toast.makeText(mContext, R.string.message_login_error, Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Runs each timed step by message code: 1 sends the update command, 2 and 3 restart the scan,
	 * 4 shows the Bluetooth-restart dialog, 5 stops the scan.
	 */
	@SuppressLint("HandlerLeak")
	private class Myhandler extends Handler{
    	@Override
    	public void handleMessage(Message msg) {
			if (msg.what==1) {
				// Writes the band's update command, then clears the stored address and stops
				// TimeService; deviceName keeps the old address for the later restore.
				byte[] data= WristBandDevice.getInstance(mContext).updateDevice();
				WriteOneDataTask task=new WriteOneDataTask(mContext, data);
				 NewAgreementBackgroundThreadManager.getInstance().addTask(task);
				 deviceName=UserConfig.getInstance(mContext).getDerviceAddress();
				 UserConfig.getInstance(mContext).setDerviceAddress(null);
				 UserConfig.getInstance(mContext).save(mContext);
				 mProgressBar.setProgressText(getString(R.string.activity_update_loading));
				 mProgressBar.setClickable(false);
				 ZeronerApplication.flag=false;
		           Intent intent2=new Intent(HardwareUpdateActivity.this, TimeService.class);
		           stopService(intent2);
			}else if (msg.what==2) {
				// An active scan is stopped first, so startScan always begins with the callback
				// unregistered.
				if (isScanning()) {
					stopScan();
				}
				startScan();
			}else if (msg.what==3) {
				// Same rescan as message 2, and it also arms the ring.
				if (isScanning()) {
					stopScan();
				}
				startScan();
				mProgressBar.setClickable(true);
			}else if (msg.what==4) {
				// The dialog text follows the same es check as onCreate; confirming opens
				// Bluetooth settings with request code 50, which onActivityResult handles.
				BottomDialog bottomDialog = new BottomDialog(mContext);
				if(UserConfig.getInstance(mContext).getSysFont().equalsIgnoreCase("es")){
					bottomDialog.setTitle("Información sobre actualización");
					bottomDialog.setMessage("Por favor, reinicie el Bluetooth e inténtelo de nuevo");
					bottomDialog.setButton1("Cancelar");
					bottomDialog.setButton2("Confirmar", new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
							startActivityForResult(intent, 50);
						}
					});
				}else {
					bottomDialog.setTitle("升级提示");
					bottomDialog.setMessage("请重启蓝牙,然后再次进行固件升级");
					bottomDialog.setButton1("取消");
					bottomDialog.setButton2("确定", new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
							startActivityForResult(intent, 50);
						}
					});
				}

				bottomDialog.show();
			}else if (msg.what==5) {
				// Calls stopLeScan three times; isScanning is left unchanged here.
				for (int i = 0; i < 3; i++) {
					mBluetoothAdapter.stopLeScan(mLEScanCallback);
				}
			}
    	}
    }
    @Override
    protected void onResume() {
    	super.onResume();
    	// The receiver is registered only while resumed and removed in onPause, so broadcasts sent
    	// while paused are not shown.
    	LocalBroadcastManager.getInstance(this).registerReceiver(mDfuUpdateReceiver, makeDfuUpdateIntentFilter());
    }
	private static IntentFilter makeDfuUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		// The receiver acts only on progress and error; log broadcasts match this filter but fall
		// through.
		intentFilter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS");
		intentFilter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR");
		intentFilter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_LOG");
		return intentFilter;
	}
	@Override
	protected void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mDfuUpdateReceiver);
	}

	/**
	 * A progress broadcast carries a percentage or a DfuBaseService state in EXTRA_DATA, with 0 as
	 * the default.
	 */
	private BroadcastReceiver mDfuUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS".equals(action)) {
				final int progress = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_DATA", 0);
				final int currentPart = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_PART_CURRENT", 1);
				final int totalParts = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_PARTS_TOTAL", 1);
				updateProgressBar(progress, currentPart, totalParts, false);
			} else if ("no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR".equals(action)) {
				// The error code is passed as the progress value with error set to true, and part
				// and total are zeroed.
				final int error = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_DATA", 0);
				updateProgressBar(error, 0, 0, true);
			}
		}
	};

	/**
	 * Any value not named in the cases is treated as a percentage, or as an error code when error
	 * is true; part and total are never read.
	 */
	private void updateProgressBar(final int progress, final int part, final int total, final boolean error) {
		switch (progress) {
		case DfuBaseService.PROGRESS_ABORTED:
		case DfuBaseService.PROGRESS_COMPLETED:
		case DfuBaseService.PROGRESS_VALIDATING:
		case DfuBaseService.PROGRESS_STARTING:
			break;
		// A disconnect state restarts the scan and a connect state stops it, so scanning runs only
		// between DFU connections.
		case DfuBaseService.PROGRESS_DISCONNECTING:
			startScan();
			break;
		case DfuBaseService.PROGRESS_CONNECTING:
			stopScan();
			break;
		default:
			if (!error) {
				mProgressBar.setProgress(progress);
				// 99 is taken as done. For example, progress 42 only sets 42%, while 99 shows 100%
				// and the finished text.
				if (progress == 99) {
					mProgressBar.setProgress(100);
					mProgressBar.setCircleColor(false);
					mProgressBar.setProgressText(getString(R.string.activity_update_over));
					// After a bootloader transfer the ring is re-armed with the waiting text and
					// message 4 asks the user to restart Bluetooth.
					if (bootloaderFlag) {
						mProgressBar.setClickable(true);
						mProgressBar.setProgressText(getString(R.string.activity_update_waitting));
						mHandler.sendEmptyMessage(4);
						UserConfig.getInstance(mContext).setDerviceAddress(deviceName);
						UserConfig.getInstance(mContext).save(mContext);
					}else {
						// After an application transfer a rescan starts 3 s later; after 30 s the
						// scan is stopped and the ring disabled.
						mHandler.sendEmptyMessageDelayed(2, 3000);
						mHandler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								stopScan();
								mProgressBar.setClickable(false);
							}
						}, 30000);
					}
					// The address cleared by message 1 is written back once the transfer finishes.
					UserConfig.getInstance(mContext).setDerviceAddress(deviceName);
					UserConfig.getInstance(mContext).save(mContext);
				}
			}else {
				// Only error codes that match none of the listed state constants reach this
				// branch; it shows Fail and restores the address.
				mProgressBar.setProgressText("Fail");
				UserConfig.getInstance(mContext).setDerviceAddress(deviceName);
				UserConfig.getInstance(mContext).save(mContext);
			}
			break;
		}
	}

	/**
	 * clearUI has no body, so only the toast has an effect here and in onUploadCanceled.
	 */
	private void onTransferCompleted() {
		clearUI();
		showToast(R.string.dfu_success);
	}

	public void onUploadCanceled() {
		clearUI();
		showToast(R.string.dfu_aborted);
	}

	private void clearUI() {
	}

	private void showToast(final int messageResId) {
		Toast.makeText(this, messageResId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Reports this screen's own scan flag, not WristBandDevice's.
	 */
	public boolean isScanning() {
		return isScanning;
	}

	/**
	 * A WristBandDevice scan is stopped first, so only this screen's callback scans. The stop
	 * timer is reset, so each call gives a full minute from that call.
	 */
	private void startScan() {
		if (WristBandDevice.getInstance(mContext).isScanning()) {
			WristBandDevice.getInstance(mContext).stopLeScan();
		}
		mBluetoothAdapter.startLeScan(mLEScanCallback);
		mHandler.removeCallbacks(mStopScan);
		mHandler.postDelayed(mStopScan, SCAN_DURATION);
		isScanning = true;
	}

	/**
	 * Posted by startScan to end the scan after SCAN_DURATION.
	 */
	private Runnable mStopScan = new Runnable() {
		@Override
		public void run() {
			stopScan();
		}
	};

	/**
	 * Leaves mStopScan posted, so the timer may still call this later.
	 */
	private void stopScan() {
		mBluetoothAdapter.stopLeScan(mLEScanCallback);
		isScanning = false;
	}

	/**
	 * Chooses the image from the advertised name once the update service is present. A 7-character
	 * name gets bootloader.hex. Any other name ending in a digit below serviceVersion also gets
	 * bootloader.hex, and every other match gets V6.hex.
	 */
	private BluetoothAdapter.LeScanCallback mLEScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			try {
				String name=device.getName();
				// A named device follows the name rules; an unnamed device that advertises the
				// update service goes to the fallback branch below.
				if(name!=null&&ScannerServiceParser.decodeDeviceAdvData(scanRecord, Constants.UPDATE_SERVICE_MAIN_)){
					if (name.length()==7) {
						// Takes the name's last character. For example, a 7-character name ending
						// in 4 sets version to 4, but this branch sends the bootloader either way.
						String temp = name.substring(name.length()-1,name.length());
						if (isNumber(temp)) {
							version = temp;
						}
						LogUtil.i("==============7个长度===========");
						mProgressBar.setClickable(true);

                        // Message 5 queues the scan stop on the handler, while the DFU service is
                        // started right away in this callback.
                        mHandler.sendEmptyMessage(5);
                        final Intent service = new Intent(HardwareUpdateActivity.this, DfuService.class);

						File firmwareFile=new File(Environment.getExternalStorageDirectory(),"/Zeroner/bootloader.hex");
						mProgressBar.setmRingColor(Color.YELLOW);
						Uri fileStreamUri = Uri.fromFile(firmwareFile);
						// The extras use the DFU service's keys as literal strings: device address
						// and name, octet-stream MIME type, and the hex file path and URI. They
						// also set the file type that marks the image as bootloader or
						// application.
						service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS", device.getAddress());
						LogUtil.i("info", "搜索的MAC=================>bootloader："+device.getAddress());
						service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_NAME", device.getName());
						service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_MIME_TYPE","application/octet-stream");
						service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH", firmwareFile.getPath());
						service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_TYPE", DfuBaseService.TYPE_BOOTLOADER);
						service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_URI", fileStreamUri);
						startService(service);
                        // Set once the service is started, so updateProgressBar can later tell
                        // which kind of transfer finished.
                        bootloaderFlag=true;
					}else {
						// Covers names of any other length; an empty name makes substring throw,
						// so it lands in the catch.
						String temp = name.substring(name.length()-1,name.length());
						if (isNumber(temp)) {
							version = temp;

							// For example, with serviceVersion 3 a name ending in 2 gives 2 < 3
							// and gets the bootloader. A name ending in 3 or more, or any name
							// while serviceVersion is still 0, gets V6.hex.
							if (Integer.parseInt(version)<serviceVersion) {
								LogUtil.i("==============8个长度bootloader===========");
								mProgressBar.setClickable(true);
								mHandler.sendEmptyMessage(5);
								final Intent service = new Intent(HardwareUpdateActivity.this, DfuService.class);
								File firmwareFile=new File(Environment.getExternalStorageDirectory(),"/Zeroner/bootloader.hex");
								mProgressBar.setmRingColor(Color.YELLOW);
								Uri fileStreamUri = Uri.fromFile(firmwareFile);
								service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS", device.getAddress());
								LogUtil.i("info", "搜索的MAC=================>bootloader："+device.getAddress());
								service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_NAME", device.getName());
								service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_MIME_TYPE","application/octet-stream");
								service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH", firmwareFile.getPath());
								service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_TYPE", DfuBaseService.TYPE_BOOTLOADER);
								service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_URI", fileStreamUri);
								startService(service);
                                bootloaderFlag=true;
							}else {
								LogUtil.i("==============8个长度application===========");
								mProgressBar.setClickable(true);
								mHandler.sendEmptyMessage(5);
								final Intent service = new Intent(HardwareUpdateActivity.this, DfuService.class);
								File firmwareFile=new File(Environment.getExternalStorageDirectory(),"/Zeroner/V6.hex");
								// The ring color tells the two transfer kinds apart: yellow for
								// the bootloader, this rgb value for the application.
								mProgressBar.setmRingColor(Color.rgb(24, 180, 237));
								Uri fileStreamUri = Uri.fromFile(firmwareFile);
								service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS", device.getAddress());
								LogUtil.i("info", "搜索的MAC=================>application："+device.getAddress());
								service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_NAME", device.getName());
								service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_MIME_TYPE","application/octet-stream");
								service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH", firmwareFile.getPath());
								service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_TYPE", DfuBaseService.TYPE_APPLICATION);
								service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_URI", fileStreamUri);
								startService(service);
                                bootloaderFlag=false;
							}
						}else {
							// A name that does not end in a digit always gets the application
							// image.
							LogUtil.i("==============不是字母8个长度application===========");
							mProgressBar.setClickable(true);
							mHandler.sendEmptyMessage(5);
							final Intent service = new Intent(HardwareUpdateActivity.this, DfuService.class);
							File firmwareFile=new File(Environment.getExternalStorageDirectory(),"/Zeroner/V6.hex");
							mProgressBar.setmRingColor(Color.rgb(24, 180, 237));
							Uri fileStreamUri = Uri.fromFile(firmwareFile);
							service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS", device.getAddress());
							LogUtil.i("info", "搜索的MAC=================>application："+device.getAddress());
							service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_NAME", device.getName());
							service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_MIME_TYPE","application/octet-stream");
							service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH", firmwareFile.getPath());
							service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_TYPE", DfuBaseService.TYPE_APPLICATION);
							service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_URI", fileStreamUri);
							startService(service);
                            bootloaderFlag=false;
						}

					}

				}else if (ScannerServiceParser.decodeDeviceAdvData(scanRecord, Constants.UPDATE_SERVICE_MAIN_)) {
					// A device with no name that advertises the update service is sent the
					// application image.
					LogUtil.i("==============名字为空个长度application===========");
					mProgressBar.setClickable(true);
					mHandler.sendEmptyMessage(5);
					final Intent service = new Intent(HardwareUpdateActivity.this, DfuService.class);
					File firmwareFile=new File(Environment.getExternalStorageDirectory(),"/Zeroner/V6.hex");
					mProgressBar.setmRingColor(Color.rgb(24, 180, 237));
					Uri fileStreamUri = Uri.fromFile(firmwareFile);
					service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS", device.getAddress());
					LogUtil.i("info", "搜索的MAC=================>application："+device.getAddress());
					service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_NAME", device.getName());
					service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_MIME_TYPE","application/octet-stream");
					service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH", firmwareFile.getPath());
					service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_TYPE", DfuBaseService.TYPE_APPLICATION);
					service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_URI", fileStreamUri);
					startService(service);
                    bootloaderFlag=false;
				}
			} catch (Exception e) {
				// Any exception here is logged and stops the scan through message 5.
				e.printStackTrace();
                mHandler.sendEmptyMessage(5);
				LogUtil.e("Invalid data in Advertisement packet=+异常抛出 "+ e.toString());
			}
		}

	};

	private boolean isNumber(String content) {
		// Matches one or more digits, optionally followed by any one character and more digits.
		// Called here only on a single character, so only 0 to 9 match: "7" is true and "A" is
		// false.
		Pattern pattern = Pattern.compile("^[0-9]+(.[0-9]*)?$");
		Matcher match = pattern.matcher(content);
		return match.matches();
	}

	/**
	 * Hex-encodes each byte as two uppercase digits, so {0x0A, 0xFF} gives 0AFF and an empty array
	 * gives an empty string.
	 */
	public String bytesToString(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length);
		for (byte byteChar : data)
			sb.append(String.format("%02X", byteChar));
		return sb.toString();
	}


	/**
	 * Gson maps the reply JSON onto FwupdateResponse by field name.
	 */
	private FwupdateResponse jsonToObj(String response) {
        return new Gson().fromJson(response, FwupdateResponse.class);
    }
    /**
     * Same Gson mapping for the stored device info JSON.
     */
    private FMdeviceInfo jsonToFMdeviceInfo(String response) {
        return new Gson().fromJson(response, FMdeviceInfo.class);
    }
}
