/*
 * Keeps a list of devices found on the local network, lets the user search for more, type an
 * address, or pick one or several, and then opens PritaVo for them. Records live in the static
 * deviceList as maps keyed "deviceIP" and "mac". They are saved to activity preferences as two
 * slash-joined strings and read back at the end of onCreate. Row clicks and checkboxes fill
 * selectedDevices, and connectToDevice points ConnectionManager at the chosen address.
 * messageHandler reads an int code from each message bundle: 100 merges a device and saves the
 * list, 101 shows an address error, and 102 starts PritaVo.
 */
package com.pritavo.mainController;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pritavo.setwifi.SmartConnection;
import com.pritavo.sosciup.R;
import com.pritavo.widgets.IPEditText;
import com.pritavo.widgets.guideview;

import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressLint("NewApi")
public class connectAcitivity extends Activity {

	/**
	 * Set true only by the Just Try button, which opens PritaVo with no address. A list click sets
	 * it false again.
	 */
	public static boolean justTry = false;
	public static boolean ready = true;
	public static int pendingIndex = 0;
	public static int counter = 0;
	public static boolean enabled = true;
	public static boolean flagY = false;
	/**
	 * When true at onResume, the search button is clicked once in code and the flag is cleared.
	 */
	public static boolean pendingSearch = false;
	public static boolean isConnecting = false;
	public static boolean flagA = false;
	/**
	 * Set by the all-connect button. Case 102 of messageHandler reads it to attach every selected
	 * IP and then clears it, and list clicks also clear it.
	 */
	public static boolean connectAll = false;
	/**
	 * Recomputed on each onResume and true only when getNetworkState returns 2.
	 */
	public static boolean onDeviceWifi = false;
	public static PrintStream logStream = null;
	public static int retryLimit = 5;
	public static PrintWriter logWriter = null;
	public static OutputStream outputStream = null;

	/**
	 * 设备列表
	 */
	public static List<HashMap<String, Object>> deviceList;
	/**
	 * Entries hold "deviceIP" and "deviceNum", the row index in deviceList at the time the device
	 * was selected. No two entries are added with the same IP.
	 */
	public static List<HashMap<String, Object>> selectedDevices;

	public static String ipString = null;
	public static String macString = null;

	public static DeviceProtocol statusMonitor;
	public static NetworkUtil scanner;
	public static ConnectionManager tcpConnector;

	public static AlphaAnimation fadeAnimation;

	public static LinearLayout searchBlock;
	public static LinearLayout setWifiBlock;
	public static LinearLayout changeWifiBlock;
	public static LinearLayout inputIpBlock;
	public static LinearLayout guideButton;
	public static Button skipButton;
	public static Button allConnectButton;
	public static Button justTryButton;
	public static LinearLayout beforeConnectedInfo;
	public static LinearLayout beforeConnected;
	public static ProgressBar progressBar;
	/**
	 * The activity itself. The static messageHandler uses it for dialogs and startActivity, so
	 * messages must not arrive before onCreate has set it.
	 */
	public static Context appContext;
	public static LinearLayout firstTimeView;

	public static ListView deviceListView;
	public static DeviceListAdapter deviceAdapter;

	/**
	 * Both come from getPreferences, so the data belongs to this activity only. saveDeviceList
	 * needs the editor, so it must not run before onCreate.
	 */
	public static SharedPreferences preferences;
	public static SharedPreferences.Editor preferencesEditor;

	public static int screenWidth, screenHeight;
	/**
	 * Row chosen by the last connectToDevice call. Case 102 reads its IP from deviceList at this
	 * index.
	 */
	public static int selectedIndex = 0;

	/**
	 * Reads the MAC from the current Wi-Fi connection info. Here it is only logged in onResume.
	 */
	public static String getWifiMac(Context context) {
		WifiManager wifi = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		return info.getMacAddress();
	}

	/**
	 * 解析已保存的设备
	 */
	private List<HashMap<String, Object>> parseDeviceList(String ipList,
			String macList) {
		// Builds one map per stored record, pairing the IP and MAC that share an index.
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		list.clear();
		String[] ipRecords = ipList.split("/");
		String[] macRecords = macList.split("/");

		if (ipRecords.length > 0) {
			// Starts at 1 to skip the empty piece made by the leading slash.
			for (int index = 1; index < ipRecords.length; index++) {

				HashMap<String, Object> map = new HashMap<String, Object>();

				map.put("deviceIP", ipRecords[index]);
				map.put("mac", macRecords[index]);

				list.add(map);

			}
		} else {
			list = null;
		}
		return list;
	}

	/**
	 * saveDeviceList 保存设备
	 */
	public static void saveDeviceList(List<HashMap<String, Object>> list) {
		// Rebuilds both strings from scratch, so the stored order matches list order. Two devices
		// give "/ipA/ipB" and "/macA/macB".
		if (list.size() > 0) {
			macString = "";
			ipString = "";
			for (int m = 0; m < list.size(); m++) {
				ipString = ipString + "/" + list.get(m).get("deviceIP");
				macString = macString + "/" + list.get(m).get("mac");
			}
			Log.d("mac_buffer", "IpString=" + ipString);
			Log.d("mac_buffer", "MacString=" + macString);
		} else {
			macString = "";
			ipString = "";
		}
		// Written even when the list is empty, so an empty list clears what was stored. commit
		// writes at once, before the method returns.
		preferencesEditor.putString("IpString", ipString);
		preferencesEditor.putString("MacString", macString);
		preferencesEditor.commit();

	}

	/**
	 * 获取网络状态 getNetworkState
	 */
	public static int getNetworkState(Context context) {
		// 0 means no active network, 1 an active network that is not connected Wi-Fi, 2 Wi-Fi
		// whose gateway is ConnectionManager.apAddress, and 3 any other Wi-Fi.
		int netType = 0;
		ConnectivityManager connectMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetInfo = connectMgr
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// A null active network info wins over the Wi-Fi check, so the result is 0 even if the
		// Wi-Fi info exists.
		if (connectMgr.getActiveNetworkInfo() == null) {
			netType = 0; // 没有网络
		} else if (wifiNetInfo != null
				&& wifiNetInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
			WifiManager wifi = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			DhcpInfo info = wifi.getDhcpInfo();
			// DhcpInfo.gateway stores the first octet in its low byte, so 0x0100A8C0 gives
			// 192.168.0.1. For an int, Java uses only the low five bits of the shift distance, so
			// a shift of 248 acts as 24.
			String gatewayIp = ((info.gateway & 0xFF) + "."
					+ ((info.gateway >> 8) & 0xFF) + "."
					+ ((info.gateway >> 16) & 0xFF) + "." + ((info.gateway >> 248) & 0xFF));
			// The comparison is on text, so apAddress must be written in the same dotted form with
			// no padding.
			if (gatewayIp.equals(ConnectionManager.apAddress)) {
				netType = 2; // 连接设备的wifi
			} else
				netType = 3; // wifi
		} else {
			netType = 1; // 否则
		}
		return netType;
	}

	/**
	 * connectToDevice 点击设备，与其建立socket连接
	 */
	public void connectToDevice(int position) {
		// Only logs the current selection and changes nothing.
		for (int i = 0; i < selectedDevices.size(); i++)
			Log.d("MultipleIPData",
					"MultipleIPData="
							+ selectedDevices.get(i).get("deviceIP"));
		// Saved before the connect attempt so case 102 can later find this row's IP.
		selectedIndex = position;
		try {
			Log.d("so_cket", "_connectTCP.start()");
			// The target address is set before the thread check. If a connect thread is still
			// alive, no new connector is made and only the address changes. Lookup and index
			// errors are swallowed, and selectedDevice is still set below.
			ConnectionManager.deviceAddress = InetAddress
					.getByName((String) deviceList.get(position).get("deviceIP"));
			// A thread can be started only once, so a new ConnectionManager is built when the
			// current connect thread has finished.
			if (!tcpConnector.connectThread.isAlive()) {
				tcpConnector = new ConnectionManager(appContext);
				tcpConnector.connectThread.start();

			}
		} catch (Exception e) {
		}
		// Set even when the address lookup above throws.
		DeviceRegistry.selectedDevice = position;
	}

	/**
	 * Switches on the int under "video" in the message bundle, not on msg.what. Codes 1 and 2 do
	 * nothing.
	 */
	static Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.getData().getInt("video")) {
			case 1:

				break;

			case 2:

				break;
			case 100:
				// An IP already in the list is not added twice: the search asks each host again
				// before the first reply is listed here.
				if (msg.obj != null) {
					HashMap<String, Object> found = (HashMap<String, Object>) msg.obj;
					boolean listed = false;
					for (HashMap<String, Object> device : deviceList)
						listed |= device.get("deviceIP").equals(found.get("deviceIP"));
					if (!listed)
						deviceList.add(found);
				}
				// Runs whether or not msg.obj was set, so an empty 100 message only refreshes the
				// list and saves it.
				deviceAdapter.notifyDataSetChanged();
				saveDeviceList(deviceList);

				break;
			case 101:
				new AlertDialog.Builder(appContext)
						.setMessage(R.string.error_ip)
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).show();
				break;
			case 102:
				// Passes the chosen IP as "openIP" and its row as "IPPosition".
				Intent i = new Intent();
				i.putExtra("openIP",
						(String) deviceList.get(selectedIndex).get("deviceIP"));
				i.putExtra("IPPosition", selectedIndex);
				if (connectAll) {
					if (selectedDevices.size() > 0) {
						String[] multipleIP = new String[selectedDevices.size()];
						for (int j = 0; j < selectedDevices.size(); j++) {
							multipleIP[j] = (String) selectedDevices.get(j)
									.get("deviceIP");
							Log.d("MultipleIPData", "MultipleIPData="
									+ selectedDevices.get(j).get("deviceIP"));
						}
						// 传值
						i.putExtra("MultipleIP", multipleIP);
					}
					// Cleared after one launch, so a later single-device launch carries no
					// "MultipleIP" array.
					connectAll = false;
				}
				i.setClass(appContext, PritaVo.class);
				appContext.startActivity(i);
				break;
			default:
				break;
			}
		}
	};

	public DeviceRegistry helper;

	/**
	 * Sets up the views, shared state and all click handlers, then loads the saved device list.
	 * Many static fields are set here, so the handler and the static helpers rely on this method
	 * having run.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android needs window features requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 隐藏标题
		setContentView(R.layout.connect);

		scanner = new NetworkUtil();
		statusMonitor = new DeviceProtocol();
		deviceList = new ArrayList<HashMap<String, Object>>();
		selectedDevices = new ArrayList<HashMap<String, Object>>();
		preferencesEditor = getPreferences(MODE_PRIVATE).edit();

		preferences = getPreferences(MODE_PRIVATE);
		appContext = this;
		beforeConnectedInfo = (LinearLayout) findViewById(R.id.beforeConnectedInfo);
		beforeConnected = (LinearLayout) findViewById(R.id.beforeConnected);
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);

		deviceListView = (ListView) findViewById(R.id.deviceListView);
		firstTimeView = (LinearLayout) findViewById(R.id.first_time_view);
		searchBlock = (LinearLayout) findViewById(R.id.search_block);
		changeWifiBlock = (LinearLayout) findViewById(R.id.changewifi_block);
		inputIpBlock = (LinearLayout) findViewById(R.id.input_ip_block);
		setWifiBlock = (LinearLayout) findViewById(R.id.setwifi_block);
		skipButton = (Button) findViewById(R.id.skip);
		guideButton = (LinearLayout) findViewById(R.id.guidebt);
		allConnectButton = (Button) findViewById(R.id.all_connect);
		justTryButton = (Button) findViewById(R.id.justtry);
		// Made here so the first isAlive check in connectToDevice or the search handler has an
		// instance to ask.
		tcpConnector = new ConnectionManager(appContext);

		helper = new DeviceRegistry();

		// A fade from full to no opacity over 1000 ms.
		fadeAnimation = new AlphaAnimation(1, 0);
		fadeAnimation.setDuration(1000);

		// Reads the internal status bar height resource by reflection. If anything fails, the
		// height stays 0 and the full display height is used.
		int statusBarHeight = 0;
		try {
			Class<?> dimenClass = Class.forName("com.android.internal.R$dimen");
			Object dimens = dimenClass.newInstance();
			Field field = dimenClass.getField("status_bar_height");
			int resourceId = Integer.parseInt(field.get(dimens).toString());
			statusBarHeight = getResources().getDimensionPixelSize(resourceId);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		// Width and height are in pixels, and the height excludes the status bar.
		screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		screenHeight = getWindowManager().getDefaultDisplay().getHeight()
				- statusBarHeight;

		final LinearLayout pageLayout = (LinearLayout) findViewById(R.id.mScrollView);
		final LinearLayout pageIndicator = (LinearLayout) findViewById(R.id.pageLayout);

		// Splits the height 1072:64 out of 1136. With 1860 px, integer division gives 1755 and
		// 104, losing one pixel.
		pageLayout.setLayoutParams(new LinearLayout.LayoutParams(screenWidth,
				screenHeight * 1072 / 1136));
		pageIndicator.setLayoutParams(new LinearLayout.LayoutParams(screenWidth,
				screenHeight * 64 / 1136));

		deviceAdapter = new DeviceListAdapter(connectAcitivity.this);
		deviceListView.setAdapter(deviceAdapter);

		deviceListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A plain row click is a single-device open, so both modes are turned off first.
				justTry = false;
				connectAll = false;

				connectToDevice(position);

				// Adds the clicked row to the selection unless its IP is already there. A click
				// therefore never removes a selection.
				if (selectedDevices.size() > 0) {
					boolean alreadySelected = false;
					for (int j = 0; j < selectedDevices.size(); j++) {
						if (selectedDevices.get(j).get("deviceIP")
								.equals(deviceList.get(position).get("deviceIP"))) {
							alreadySelected = true;
						}
					}
					if (alreadySelected == false) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("deviceIP", deviceList.get(position)
								.get("deviceIP"));
						map.put("deviceNum", position);
						selectedDevices.add(map);
					}
				} else {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("deviceIP", deviceList.get(position).get("deviceIP"));
					map.put("deviceNum", position);
					selectedDevices.add(map);
				}

				// Sent with no obj, so case 100 only refreshes the rows, showing the new checkbox
				// state, and saves the list.
				Message m = new Message();
				Bundle data = new Bundle();
				data.putInt("video", 100);
				m.setData(data);
				messageHandler.sendMessage(m);
			}
		});

		changeWifiBlock.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The whole process exits right after the settings screen is requested.
				Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
				connectAcitivity.this.startActivity(intent);
				System.exit(0);
			}
		});
		inputIpBlock.setOnClickListener(new OnClickListener() {

			@SuppressLint("InflateParams")
			public void onClick(View v) {
				LayoutInflater inflater = (LayoutInflater) connectAcitivity.this
						.getSystemService(LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(R.layout.input_ip, null);
				final IPEditText ipEdit = (IPEditText) layout
						.findViewById(R.id.mycustom);
				new AlertDialog.Builder(connectAcitivity.this)
						.setView(layout)
						.setPositiveButton(
								getResources().getString(R.string.ok),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										Log.d("intput_IP", ipEdit.getText()
												+ "");
										// Only a null text counts as missing. Any other text goes
										// on to the duplicate check.
										if (ipEdit.getText() == null) {
											Toast.makeText(
													connectAcitivity.this,
													getResources()
															.getString(
																	R.string.input_right_ip),
													Toast.LENGTH_LONG).show();
										} else {
											boolean alreadyListed = false;
											if (deviceList.size() > 0) {
												for (int j = 0; j < deviceList
														.size(); j++) {
													if (ipEdit
															.getText()
															.equals(deviceList
																	.get(j)
																	.get("deviceIP"))) {
														alreadyListed = true;
													}
												}
											}
											// An address not yet listed is sent to
											// ConnectionManager.sendIdToHost with true. An address
											// already listed only shows a toast.
											if (alreadyListed == false) {
												tcpConnector.sendIdToHost(
														ipEdit.getText(), true);
											} else {
												Toast.makeText(
														connectAcitivity.this,
														getResources()
																.getString(
																		R.string.exist_ip),
														Toast.LENGTH_LONG)
														.show();
											}
										}
									}
								})
						.setNegativeButton(
								getResources().getString(R.string.cancel),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.cancel();
									}
								}).show();
			}
		});
		searchBlock.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cleared at the start of every press, including the delayed retries below.
				ConnectionManager.scanning = false;
				if (getNetworkState(connectAcitivity.this) == 0 
						|| getNetworkState(connectAcitivity.this) == 1) {
					// States 0 and 1 mean no usable Wi-Fi. Accepting the dialog opens Wi-Fi
					// settings and ends the process.
					AlertDialog.Builder builder = new AlertDialog.Builder(
							connectAcitivity.this);
					builder.setMessage(getResources().getString(
							R.string.turn_on_wifi));
					builder.setPositiveButton(
							getResources().getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									Intent intent = new Intent(
											Settings.ACTION_WIFI_SETTINGS);
									connectAcitivity.this
											.startActivity(intent);
									System.exit(0);
								}
							});
					builder.show();
				} else {
					// While the previous scan thread still runs, the press is tried again 100 ms on,
					// so the UI thread is never held. scanning stays false during the wait and is
					// set true just before the new scan starts.
					if (tcpConnector.scanThread.isAlive()) {
						searchBlock.postDelayed(new Runnable() {
							public void run() {
								onClick(v);
							}
						}, 100);
						return;
					}
					// Replacing tcpConnector also replaces the connect thread that connectToDevice
					// checks later. An exception here is swallowed, so the press may start
					// nothing.
					try {
						ConnectionManager.scanning = true;
						tcpConnector = new ConnectionManager(appContext);
						tcpConnector.scanThread.start();
					} catch (Exception e) {
					}
					Log.d("thread2", "getState=" + tcpConnector.scanThread.getState());
				}
			}
		});

		setWifiBlock.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				// Opens SmartConnection from the com.pritavo.setwifi package.
				i.setClass(connectAcitivity.this,SmartConnection.class);
				connectAcitivity.this.startActivity(i);
			}
		});
		skipButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hides the overlay only for now. onResume already cleared the preference that
				// shows it.
				firstTimeView.setVisibility(View.GONE);
			}
		});
		guideButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(connectAcitivity.this, guideview.class);
				connectAcitivity.this.startActivity(i);
			}
		});

		allConnectButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Set before the connect attempt, so case 102 adds all selected IPs to the intent.
				connectAll = true;
				if (selectedDevices.size() > 0) {
					// Connects to the most recently selected device, using the row index stored
					// when it was selected.
					int position = (Integer) selectedDevices
							.get(selectedDevices.size() - 1).get("deviceNum");
					connectToDevice(position);
				} else {
					// With nothing selected, the same message as case 101 is shown and no
					// connection is tried.
					new AlertDialog.Builder(appContext)
							.setMessage(R.string.error_ip)
							.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {

										}
									}).show();
				}
			}
		});

		justTryButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens PritaVo with no extras. The only signal is this static flag.
				justTry = true;
				Intent i = new Intent();
				i.setClass(connectAcitivity.this, PritaVo.class);
				connectAcitivity.this.startActivity(i);
			}
		});
		// Missing keys read as empty strings, so a first run skips loading.
		ipString = preferences.getString("IpString", "");
		macString = preferences.getString("MacString", "");
		Log.d("mac_buffer", "IpStringGet=" + ipString);
		Log.d("mac_buffer", "MacStringGet=" + macString);
		if (!ipString.equals("") && !macString.equals("")) {
			// Parses once to test for null and again for the list to keep.
			if (parseDeviceList(ipString, macString) != null) {
				deviceList.clear();
				// Replaces the static list with a new one. The adapter reads deviceList on every
				// call, so it sees the new list.
				deviceList = parseDeviceList(ipString, macString);
				deviceAdapter.notifyDataSetChanged();
				// Writes back the same strings that were just read.
				saveDeviceList(deviceList);
			}
		}

	}

	/**
	 * Caches a row's views in its tag so a recycled row skips findViewById.
	 */
	public final class DeviceViewHolder {
		public Button onOffButton;
		public Button editNameButton;
		public TextView dnumText;
		public TextView ipText;
		public TextView infoText;
		public TextView delOrAddText;
		public CheckBox checkBox;
	}

	/**
	 * Reads deviceList and selectedDevices directly. getItem returns null and getItemId returns 0,
	 * so users of the list work by position only.
	 */
	public class DeviceListAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public DeviceListAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return deviceList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DeviceViewHolder viewHolder;
			// A new row is inflated only when there is no old one to reuse.
			if (convertView == null) {

				viewHolder = new DeviceViewHolder();
				convertView = inflater.inflate(R.layout.device_list, null);

				viewHolder.ipText = (TextView) convertView
						.findViewById(R.id.deviceIP);
				viewHolder.onOffButton = (Button) convertView
						.findViewById(R.id.on_off);

				viewHolder.dnumText = (TextView) convertView
						.findViewById(R.id.Dnum);
				viewHolder.checkBox = (CheckBox) convertView
						.findViewById(R.id.deviceCheckBox);
				viewHolder.infoText = (TextView) convertView
						.findViewById(R.id.deviceInfo);
				viewHolder.delOrAddText = (TextView) convertView
						.findViewById(R.id.del_or_add);
				viewHolder.editNameButton = (Button) convertView
						.findViewById(R.id.editname);
				convertView.setTag(viewHolder);

			} else
				viewHolder = (DeviceViewHolder) convertView.getTag();

			// The second line shows a fixed prefix and the stored MAC.
			viewHolder.infoText.setText("ACMEVIEW-"
					+ deviceList.get(position).get("mac"));
			viewHolder.ipText.setText("" + deviceList.get(position).get("deviceIP"));
			// Cleared first because a reused row may still hold another device's check. It is set
			// again only if the IP is in selectedDevices.
			viewHolder.checkBox.setChecked(false);
			Log.d("sosic", "MultipleIPData.size()" + selectedDevices.size());
			if (selectedDevices.size() > 0) {
				for (int n = 0; n < selectedDevices.size(); n++) {
					if (selectedDevices.get(n).get("deviceIP")
							.equals(deviceList.get(position).get("deviceIP"))) {
					viewHolder.checkBox.setChecked(true);
					}
				}
			}

			// Rows are recycled, so the position travels in the tag and the listener reads it from
			// the tag, not from position.
			viewHolder.checkBox.setTag(position);
			// The same CheckBox as viewHolder.checkBox for this row, captured so the listener can
			// read its new state.
			final CheckBox checkBox = (CheckBox) convertView
					.findViewById(R.id.deviceCheckBox);
			viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The row index comes from the tag set in the latest getView, so it matches
					// the device on screen.
					int row = (Integer) v.getTag();
					// By the time the click listener runs, the box already shows the new state. So
					// true here means the user has just checked it.
					if (checkBox.isChecked() == true) {
						if (selectedDevices.size() > 0) {
							boolean alreadySelected = false;
							for (int j = 0; j < selectedDevices.size(); j++) {
								if (selectedDevices
										.get(j)
										.get("deviceIP")
										.equals(deviceList.get(row).get(
												"deviceIP"))) {
									alreadySelected = true;
								}
							}
							if (alreadySelected == false) {
								HashMap<String, Object> map = new HashMap<String, Object>();
								map.put("deviceIP", deviceList.get(row)
										.get("deviceIP"));
								map.put("deviceNum", row);
								selectedDevices.add(map);
							}
						} else {
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("deviceIP", deviceList.get(row)
									.get("deviceIP"));
							map.put("deviceNum", row);
							selectedDevices.add(map);
						}
					} else {
						// Removes the last entry with the clicked row's IP. If none matches,
						// nothing changes.
						if (selectedDevices.size() > 0) {
							boolean found = false;
							int foundIndex = 0;
							for (int j = 0; j < selectedDevices.size(); j++) {
								if (selectedDevices
										.get(j)
										.get("deviceIP")
										.equals(deviceList.get(row).get(
												"deviceIP"))) {
									found = true;
									foundIndex = j;
								}
							}
							if (found == true) {
								selectedDevices.remove(foundIndex);
							}
						}
					}
				}
			});

			// Removes the row and persists the list at once, so the stored strings always match
			// deviceList after a delete. The removed device leaves the selection, and the selected
			// rows below it move up one.
			viewHolder.delOrAddText.setTag(position);
			viewHolder.delOrAddText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int row = (Integer) v.getTag();
					for (int j = selectedDevices.size() - 1; j >= 0; j--) {
						int n = (Integer) selectedDevices.get(j).get("deviceNum");
						if (n == row)
							selectedDevices.remove(j);
						else if (n > row)
							selectedDevices.get(j).put("deviceNum", n - 1);
					}
					deviceList.remove(row);
					deviceAdapter.notifyDataSetChanged();
					saveDeviceList(deviceList);
					return;
				}
			});

			return convertView;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event ends the process. Held-key repeats go to the normal handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {// 表示按返回键时的操作
			System.exit(0);
			return true;// 已处理
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStop() {
		super.onStop();

		Log.d("acitivity", "connectAcitivity----onStop");

		// Here and in onPause the scan flag is cleared whenever the activity leaves the
		// foreground.
		ConnectionManager.scanning = false;
	}

	@Override
	protected void onPause() {
		super.onPause();

		Log.d("acitivity", "connectAcitivity----onPause");

		ConnectionManager.scanning = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("acitivity", "connectAcitivity----onDestroy");
	}

	@Override
	protected void onRestart() {

		super.onRestart();
		Log.d("acitivity", "connectAcitivity----onRestart");
	}

	@Override
	protected void onResume() {

		super.onResume();
		Log.d("sosic", "mac=" + getWifiMac(this));
		// Resets the progress bar on every return to the foreground.
		progressBar.setProgress(0);
		// Same Wi-Fi check as the search button. Without Wi-Fi, accepting the dialog opens
		// settings and exits.
		if (getNetworkState(this) == 0 
				|| getNetworkState(this) == 1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getResources().getString(R.string.turn_on_wifi));
			builder.setPositiveButton(
					getResources().getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							Intent intent = new Intent(
									Settings.ACTION_WIFI_SETTINGS);
							connectAcitivity.this.startActivity(intent);
							System.exit(0);
						}
					});
			builder.show();

		}
		// State 2 means the phone is on the device's own access point.
		if (getNetworkState(this) == 2) {
			onDeviceWifi = true;
		} else
			onDeviceWifi = false;

		// Cleared only after performClick, so the search handler runs while the flag is still
		// true.
		if (pendingSearch) {
			searchBlock.performClick();
			pendingSearch = false;
		}
		Log.d("acitivity", "connectAcitivity----onResume");

		// The default true shows the first-time overlay once. The stored false keeps it hidden on
		// later resumes.
		if (preferences.getBoolean("first_time_view", true)) {
			firstTimeView.setVisibility(View.VISIBLE);
			preferencesEditor.putBoolean("first_time_view", false);
			preferencesEditor.commit();
		}

		// Set on every resume. What it means is up to ConnectionManager.
		ConnectionManager.paused = true;
	}

	@Override
	protected void onStart() {
		super.onStart();

	}
}
