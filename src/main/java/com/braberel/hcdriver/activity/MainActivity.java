package com.braberel.hcdriver.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SynthesizerListener;
import com.braberel.hcdriver.R;
import com.braberel.hcdriver.activity.common.CommonSelectAreaActivity;
import com.braberel.hcdriver.activity.delivergoods.DeliverGoodsActivity;
import com.braberel.hcdriver.activity.message.MessageListActivity;
import com.braberel.hcdriver.activity.my.MyActivity;
import com.braberel.hcdriver.activity.navi.NaviActivity;
import com.braberel.hcdriver.activity.searchgoods.AddLineActivity;
import com.braberel.hcdriver.activity.searchgoods.AssignOrderContentActivity;
import com.braberel.hcdriver.activity.searchgoods.SubbedLineListActivity;
import com.braberel.hcdriver.activity.searchgoods.WaitTranContentActivity;
import com.braberel.hcdriver.activity.searchgoods.WaitTranMoreFilterActivity;
import com.braberel.hcdriver.adapter.AssignOrderAdapter;
import com.braberel.hcdriver.adapter.RouteAdapter;
import com.braberel.hcdriver.adapter.WaitTranAdapter;
import com.braberel.hcdriver.api.ApiConfig;
import com.braberel.hcdriver.api.ApiRequests;
import com.braberel.hcdriver.api.ResponseParser;
import model.Area;
import model.DriverProfile;
import model.OrderDetail;
import model.OrderInfo;
import model.RouteSegment;
import model.SimpleOption;
import model.VehicleInfo;
import response.ApiResponse;
import response.CategoryListWrapper;
import response.FilterListWrapper;
import response.OptionListWrapper;
import response.OrderListWrapper;
import response.RouteSegmentListWrapper;
import response.SettingsWrapper;
import response.UserWrapper;
import response.VehicleListWrapper;
import com.braberel.hcdriver.service.UploadTrajectoryService;

import app.net.http.HttpRequestThread;
import app.storage.PrefUtils;
import app.util.CommonUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends SuperActivity implements RadioGroup.OnCheckedChangeListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, Runnable
{
    public static String voiceName = "xiaoyan";

    private SpeechSynthesizer speechSynthesizer;

    private RadioGroup radioGroupKind;
    private RadioButton[] kindRadioButtons;
    private ScrollView kind0ScrollView;
    private TextView soundStatusText;
    private ImageView soundStatusImage;
    private TextView routeNumText;
    private ListView lineListView;
    private Button addLineButton;
    private RouteAdapter subbedLineAdapter;

    private LinearLayout kind1Layout;
    private LinearLayout startAreaLayout;
    private TextView startAreaText;
    private LinearLayout endAreaLayout;
    private TextView endAreaText;
    private LinearLayout moreFilterLayout;
    private PullToRefreshListView waitTranRefreshList;
    private ListView waitTranListView;
    private WaitTranAdapter waitTranAdapter;

    private ImageView newOrderDot;
    private ListView assignOrderListView;
    private AssignOrderAdapter assignOrderAdapter;

    private LinearLayout[] bottomLayouts;

    private RouteSegmentListWrapper subbedLinesResult;
    private ApiResponse lineOpResult;
    private UserWrapper userInfoResult;
    private OrderListWrapper waitTranPageResult;
    private FilterListWrapper assignOrderResult;
    private ApiResponse assignAcceptResult;
    private CategoryListWrapper areaResult;
    private OptionListWrapper carModelResult;
    private ApiResponse voiceSyncResult;
    private VehicleListWrapper unreadMessageResult;
    private ApiResponse messageReadResult;
    private SettingsWrapper versionResult;

    private Area startArea;
    private Area endArea;

    /**
     * 0 is wait-transport, 1 is subscribed lines, 2 is assigned orders.
     */
    private int kindIndex = 0;
    private View noMoreFooterView;
    /**
     * 0 means off and 1 means on. The status text and the poll in run() follow it.
     */
    private int soundEnabled = 0;
    private ArrayList<VehicleInfo> speakQueue = new ArrayList<>();
    private boolean speaking;
    /**
     * The driverId seen last; onResume compares against it to detect an account change.
     */
    private String lastAccount = "";
    private long lastClickTime;

    private AudioManager audioManager;
    private InitListener initListener = new InitListener() {
        @Override
        public void onInit(int code)
        {
        }
    };

    private SynthesizerListener synthesizerListener = new SynthesizerListener()
    {
        @Override
        public void onSpeakBegin()
        {
        }

        @Override
        public void onSpeakPaused()
        {
        }

        @Override
        public void onSpeakResumed()
        {
        }

        @Override
        public void onBufferProgress(int percent, int beginPos, int endPos, String info)
        {
        }

        @Override
        public void onSpeakProgress(int percent, int beginPos, int endPos)
        {
        }

        @Override
        public void onCompleted(SpeechError speechError)
        {
            // Cleared before focus is released, so a focus change in between does not pause or
            // resume a finished utterance.
            speaking = false;
            audioManager.abandonAudioFocus(audioFocusListener);

            // Moves on only if a line exists after speakIndex. After the last one, speaking stays
            // false until applyUnreadMessages starts the queue again at 0.
            if (speakIndex < speakQueue.size() - 1)
            {
                speakLine(speakIndex + 1);
            }
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj)
        {
        }
    };

    /**
     * The next page to request. It starts at 1 and is reset to 1 whenever the wait-transport list
     * is cleared.
     */
    private int pageIndex = 1;
    private ArrayList<RouteSegment> subbedLines = new ArrayList<>();
    private ArrayList<OrderDetail> waitTranOrders = new ArrayList<>();
    private ArrayList<OrderInfo> assignOrders = new ArrayList<>();
    /**
     * Set by a long press, then used both to send the delete and to remove the row once the delete
     * succeeds.
     */
    private int removeIndex = 0;
    /**
     * Built during field initialisation, which runs on the thread that constructs the activity, so
     * its messages are handled on the main looper. Results parsed in onResponse reach the views
     * only through it.
     */
    private ActivityHandler activityHandler = new ActivityHandler(this);
    /**
     * Position in speakQueue of the line being spoken; set by speakLine.
     */
    private int speakIndex = 0;
    private boolean running = true;
    private int tickCount = 0;

    /**
     * Static, with a WeakReference, so queued messages do not keep a destroyed activity alive. A
     * message that arrives after the activity is collected is dropped. Codes: 0 subscribed lines,
     * 1 line deleted, 2 profile, 3 wait-transport page, 4 assigned orders, 5 order accepted, 6
     * area list, 7 car options, 8 sound toggle, 9 lines to announce, 10 spoken line reported, 11
     * version, 20 periodic adapter refresh.
     */
    private static class ActivityHandler extends Handler
    {
        private WeakReference<MainActivity> activityRef;

        private ActivityHandler(MainActivity activity)
        {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message)
        {
            MainActivity activity = activityRef.get();

            switch (message.what)
            {
                case 0:
                {
                    if(activity != null)
                    {
                        activity.applySubbedLines();
                    }

                    break;
                }
                case 1:
                {
                    if(activity != null)
                    {
                        activity.removeSubbedLine();
                    }

                    break;
                }
                case 2:
                {
                    if(activity != null)
                    {
                        activity.applyUserInfo();
                    }

                    break;
                }
                case 3:
                {
                    if(activity != null)
                    {
                        activity.applyWaitTranPage();
                    }

                    break;
                }
                case 4:
                {
                    if(activity != null)
                    {
                        activity.checkNewAssignOrders();
                    }

                    break;
                }
                case 5:
                {
                    if(activity != null)
                    {
                        activity.onOrderAccepted();
                    }

                    break;
                }
                case 6:
                {
                    if(activity != null)
                    {
                        activity.applyAreaList();
                    }

                    break;
                }
                case 7:
                {
                    if(activity != null)
                    {
                        activity.applyCarModels();
                    }

                    break;
                }
                case 8:
                {
                    if(activity != null)
                    {
                        activity.toggleSoundStatus();
                    }

                    break;
                }
                case 9:
                {
                    if(activity != null)
                    {
                        activity.applyUnreadMessages();
                    }

                    break;
                }
                case 10:
                {
                    if(activity != null)
                    {
                        activity.removeSpokenLine();
                    }

                    break;
                }
                case 11:
                {
                    if(activity != null)
                    {
                        activity.checkAppVersion();
                    }

                    break;
                }
                case 20:
                {
                    if(activity != null)
                    {
                        activity.refreshWaitTranAdapter();
                    }

                    break;
                }
            }

            super.handleMessage(message);
        }
    }

    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener()
    {
        @Override
        public void onAudioFocusChange(int focusChange)
        {
            switch (focusChange)
            {
                // Only full loss and full gain are handled; other focus changes leave speech
                // running. Nothing happens unless an utterance is under way.
                case AudioManager.AUDIOFOCUS_LOSS:
                {
                    if(speaking)
                    {
                        speechSynthesizer.pauseSpeaking();
                    }

                    break;
                }
                case AudioManager.AUDIOFOCUS_GAIN:
                {
                    if(speaking)
                    {
                        speechSynthesizer.resumeSpeaking();
                    }

                    break;
                }
            }
        }
    };

    private void initRadioButtons()
    {
        radioGroupKind = findViewById(R.id.radioGroupKind);
        radioGroupKind.setOnCheckedChangeListener(this);

        int[] rbIds = new int[]{R.id.radioButtonKind0, R.id.radioButtonKind1, R.id.radioButtonKind2};
        kindRadioButtons = new RadioButton[rbIds.length];

        for (int i = 0; i < rbIds.length; i++)
        {
            kindRadioButtons[i] = findViewById(rbIds[i]);
        }
    }

    private void updateSoundStatus()
    {
        if(soundEnabled == 0)
        {
            soundStatusText.setText("货源声音已关闭");
            soundStatusImage.setImageResource(R.mipmap.checkbox1);
        }
        else
        {
            soundStatusText.setText("货源声音已开启");
            soundStatusImage.setImageResource(R.mipmap.checkbox1s);
        }
    }

    private void initHeader()
    {
        setTitle(resources.getString(R.string.bottomTab0));
        setTitleRightImage(R.mipmap.messageicon);
    }

    private void refreshWaitTranAdapter()
    {
        if(waitTranAdapter == null)
        {
            waitTranAdapter = new WaitTranAdapter(this, waitTranOrders);
            waitTranListView.setAdapter(waitTranAdapter);
        }
        else
        {
            waitTranAdapter.notifyDataSetChanged();
        }
    }

    private void initSpeech()
    {
        speechSynthesizer = SpeechSynthesizer.createSynthesizer(this, initListener);
        configureSpeech();
    }

    private void onOrderAccepted()
    {
        // app.trade holds the order picked in onClick before the 1013 confirm dialog. It is
        // removed locally, and then the list is fetched again.
        assignOrders.remove(app.trade);
        newOrderDot.setVisibility(View.GONE);
        showToastMessage("接单成功");
        openActivity(DeliverGoodsActivity.class);
        requestAssignOrders();
    }

    /**
     * Runs only on API 23 and later. It asks only for permissions not yet granted, all in one call
     * with request code 0, and makes no call when nothing is missing.
     */
    private void requestAppPermissions()
    {
        if(Build.VERSION.SDK_INT >= 23)
        {
            List<String> permList = new ArrayList<String>();
            if(checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                permList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }

            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                permList.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }

            if (checkSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED)
            {
                permList.add(Manifest.permission.ACCESS_WIFI_STATE);
            }

            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                permList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            {
                permList.add(Manifest.permission.CAMERA);
            }

            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                permList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            if (permList.size() > 0)
            {
                String[] permArray = new String[permList.size()];

                for (int i = 0; i < permArray.length; i++)
                {
                    permArray[i] = permList.get(i);
                }

                requestPermissions(permArray, 0);
            }
        }
    }

    private void requestAssignOrders()
    {
        new HttpRequestThread((byte) 11, ApiConfig.apiUrl, ApiRequests.buildFirmStatusRequest(app.driverInfo), this);
    }

    private void requestAreaList()
    {
        new HttpRequestThread((byte) 58, ApiConfig.apiUrl, ApiRequests.buildAreaListRequest(), this, false);
    }

    private void requestCarModels()
    {
        new HttpRequestThread((byte) 0, ApiConfig.apiUrl, ApiRequests.buildDictRequest(), this, false);
    }

    private void requestUnreadMessages()
    {
        new HttpRequestThread((byte) 80, ApiConfig.apiUrl, ApiRequests.buildUnreadMessageRequest(app.driverInfo), this, false);
    }

    private void requestSubbedLines()
    {
        new HttpRequestThread((byte) 34, ApiConfig.apiUrl, ApiRequests.buildLineListRequest(app.driverInfo), this, false);
    }

    private void requestVersionCheck()
    {
        new HttpRequestThread((byte) 123, ApiConfig.apiUrl, ApiRequests.buildVersionRequest(), this, false);
    }

    private void requestUserInfo()
    {
        new HttpRequestThread((byte) 4, ApiConfig.apiUrl, ApiRequests.buildFirmInfoRequest(app.driverInfo), this, false);
    }

    /**
     * Missing areas send empty codes, and a "不限" time range or area is sent as empty. The other
     * filters come from app.goodsFilter when it is set and are empty otherwise.
     */
    private void requestWaitTranOrders()
    {
        String startCode = startArea != null ? startArea.areaId : "";
        String endCode = endArea != null ? endArea.areaId : "";
        String goodsType = "";
        String plateNo = "";
        String orderStatus = "";
        String timeRange = "";
        String areaCode = "";

        if(app.goodsFilter != null)
        {
            goodsType = app.goodsFilter.firmName;
            plateNo = app.goodsFilter.startDate;
            orderStatus = app.goodsFilter.endDate;
            timeRange = app.goodsFilter.carLength.equals("不限") ? "" : app.goodsFilter.carLength;
            areaCode = app.goodsFilter.carModel.equals("不限") ? "" : app.goodsFilter.carModel;
        }

        new HttpRequestThread((byte) 10, ApiConfig.apiUrl, ApiRequests.buildTrafficObjectSearchRequest(app.driverInfo, "", goodsType, startCode, endCode, plateNo, orderStatus, timeRange, areaCode, pageIndex), this, false);
    }

    /**
     * voiceName is read here, so a change takes effect only the next time this runs.
     */
    private void configureSpeech()
    {
        speechSynthesizer.setParameter("params", null);
        speechSynthesizer.setParameter("engine_type", "cloud");
        speechSynthesizer.setParameter("voice_name", voiceName);
        speechSynthesizer.setParameter("speed", "50");
        speechSynthesizer.setParameter("pitch", "50");
        speechSynthesizer.setParameter("volume", "50");
        speechSynthesizer.setParameter("stream_type", "3");
        speechSynthesizer.setParameter("request_audio_focus", "true");
        speechSynthesizer.setParameter("audio_format", "wav");
    }

    private void startUploadService()
    {
        uploadIntent = new Intent(this, UploadTrajectoryService.class);
        startService(uploadIntent);
    }

    private void requestDeleteLine(RouteSegment segment)
    {
        new HttpRequestThread((byte) 30, ApiConfig.apiUrl, ApiRequests.buildDeleteLineRequest(app.driverInfo, segment), this);
    }

    private void requestMarkMessageRead(VehicleInfo message)
    {
        new HttpRequestThread((byte) 81, ApiConfig.apiUrl, ApiRequests.buildMessageReadRequest(app.driverInfo, message), this, false);
    }

    private void requestAcceptAssignOrder(OrderInfo orderInfo)
    {
        new HttpRequestThread((byte) 22, ApiConfig.apiUrl, ApiRequests.buildTradeFlagRequest(app.driverInfo, orderInfo, 0), this);
    }

    /**
     * index must be 0 to 3 and picks which tab's text and icon are highlighted. All four tab
     * layouts get this activity as their click listener.
     */
    private void updateBottomTab(int index)
    {
        int[] tabLayoutIds = new int[]{R.id.layoutBottom0, R.id.layoutBottom1, R.id.layoutBottom2, R.id.layoutBottom3};
        bottomLayouts = new LinearLayout[tabLayoutIds.length];

        for (int i = 0; i < bottomLayouts.length; i++)
        {
            bottomLayouts[i] = findViewById(tabLayoutIds[i]);
            bottomLayouts[i].setOnClickListener(this);
        }

        int[] tabTextIds = new int[]{R.id.textViewBottom0, R.id.textViewBottom1, R.id.textViewBottom2, R.id.textViewBottom3};
        TextView bottomText = findViewById(tabTextIds[index]);
        bottomText.setTextColor(resources.getColor(R.color.mainColor));

        int[] tabImageIds = new int[]{R.id.imageViewBottom0, R.id.imageViewBottom1, R.id.imageViewBottom2, R.id.imageViewBottom3};
        ImageView bottomImage = findViewById(tabImageIds[index]);
        int[] imageResources = new int[]{R.mipmap.bottomicon0s, R.mipmap.bottomicon1s, R.mipmap.bottomicon2s, R.mipmap.bottomicon3s};
        bottomImage.setImageResource(imageResources[index]);
    }

    /**
     * Route ids are joined with commas; for example, ids 3, 7 and 9 give "3,7,9". The local flag
     * flips only when the reply succeeds, because message 8 runs toggleSoundStatus.
     */
    private void requestLineSpeechSync(int enabled)
    {
        String routeIds = "";

        for (int i = 0; i < subbedLines.size(); i++)
        {
            routeIds = routeIds + subbedLines.get(i).routeId;

            if (i != subbedLines.size() - 1)
            {
                routeIds = routeIds + ",";
            }
        }

        new HttpRequestThread((byte) 82, ApiConfig.apiUrl, ApiRequests.buildLineVoRequest(app.driverInfo, routeIds, enabled), this);
    }

    /**
     * speaking is set before focus is requested so that audioFocusListener acts on the focus
     * change. The message is also marked read with requestMarkMessageRead; a successful reply posts
     * 10, which removes the entry at speakIndex from speakQueue.
     */
    private void speakLine(int position)
    {
        speaking = true;
        speakIndex = position;
        VehicleInfo message = speakQueue.get(position);
        requestAudioFocus();
        speechSynthesizer.startSpeaking(message.content, synthesizerListener);
        requestMarkMessageRead(message);
    }

    /**
     * removeIndex is the row long-pressed in onItemLongClick. The server delete was sent as
     * request 30 after the 1001 confirmation.
     */
    private void removeSubbedLine()
    {
        subbedLines.remove(removeIndex);
        refreshSubbedLineAdapter();
        routeNumText.setText(resources.getString(R.string.subbedLine) + "(" + subbedLines.size() + "/10)");
    }

    private void applyAreaList()
    {
        app.areaList = app.buildAreaTree(areaResult.areas);
    }

    /**
     * hasNew ends true as soon as one fetched orderNo is missing from the current list, and an
     * empty reply leaves it false. The dot is only ever shown here, never hidden. The list is then
     * replaced by the reply.
     */
    private void checkNewAssignOrders()
    {
        boolean hasNew = false;

        for (int i = 0; i < assignOrderResult.trades.size(); i++)
        {
            OrderInfo newOrder = assignOrderResult.trades.get(i);
            hasNew = true;

            for (int j = 0; j < assignOrders.size(); j++)
            {
                OrderInfo oldOrder = assignOrders.get(j);

                if (newOrder.tradeId.equals(oldOrder.tradeId))
                {
                    hasNew = false;
                    break;
                }
            }

            if (hasNew)
            {
                break;
            }
        }

        if (hasNew)
        {
            newOrderDot.setVisibility(View.VISIBLE);
        }

        assignOrders.clear();
        assignOrders.addAll(assignOrderResult.trades);
        refreshAssignOrderAdapter();
    }

    /**
     * Options are split by code into carLengths ("CARLEN") and carModels ("CARMODEL"); all other
     * codes are ignored.
     */
    private void applyCarModels()
    {
        app.carLengths.clear();

        for (int i = 0; i < carModelResult.options.size(); i++)
        {
            SimpleOption option = carModelResult.options.get(i);

            if(option.code.equals("CARLEN"))
            {
                app.carLengths.add(option.label);
            }
        }

        app.carModels.clear();

        for (int i = 0; i < carModelResult.options.size(); i++)
        {
            SimpleOption option = carModelResult.options.get(i);

            if(option.code.equals("CARMODEL"))
            {
                app.carModels.add(option.label);
            }
        }

        app.saveCarLengthAndModel();
        // Inserted after saveCarLengthAndModel returns, so "不限" is absent from both lists during
        // the save and sits at index 0 afterwards, as loadCarLengthAndModel keeps them.
        app.carLengths.add(0, "不限");
        app.carModels.add(0, "不限");
    }

    /**
     * An empty reply changes nothing. With an empty queue, every message is queued and speech
     * starts at index 0. Otherwise only messages whose messageId is not yet queued are appended. If
     * speech is running it keeps going; if not, the queue is spoken again from 0.
     */
    private void applyUnreadMessages()
    {
        if(unreadMessageResult.messages.size() > 0)
        {
            if(speakQueue.size() == 0)
            {
                speakQueue.addAll(unreadMessageResult.messages);
            }
            else
            {
                for(int i = 0; i < unreadMessageResult.messages.size(); i++)
                {
                    VehicleInfo newMessage = unreadMessageResult.messages.get(i);
                    boolean findNew = true;

                    for(int j = 0; j < speakQueue.size(); j++)
                    {
                        VehicleInfo oldMessage = speakQueue.get(j);

                        if(newMessage.messageId.equals(oldMessage.messageId))
                        {
                            findNew = false;
                            break;
                        }
                    }

                    if(findNew)
                    {
                        speakQueue.add(newMessage);
                    }
                }

                if(speaking)
                {
                    return;
                }
            }

            speakLine(0);
        }
    }

    private void removeSpokenLine()
    {
        speakQueue.remove(speakIndex);
        // The lines after it moved up by one, so the next one to speak is speakIndex + 1 again.
        speakIndex--;
    }

    private void toggleSoundStatus()
    {
        if(soundEnabled == 0)
        {
            soundEnabled = 1;
        }
        else
        {
            soundEnabled = 0;

            for(int i = 0; i < subbedLines.size(); i++)
            {
                RouteSegment segment = new RouteSegment();
                segment.voiceStatus = soundEnabled;
            }
        }

        updateSoundStatus();
    }

    /**
     * Sound is switched on if any segment has status 1; it is never switched off here. The "/10"
     * in the label is text only, and nothing here caps the list.
     */
    private void applySubbedLines()
    {
        subbedLines.clear();
        subbedLines.addAll(subbedLinesResult.lines);
        refreshSubbedLineAdapter();
        routeNumText.setText(resources.getString(R.string.subbedLine) + "(" + subbedLines.size() + "/10)");

        if (subbedLines.size() > 0)
        {
            boolean needSync = false;

            for(int i = 0; i < subbedLines.size(); i++)
            {
                RouteSegment segment = subbedLines.get(i);

                if(segment.voiceStatus == 1)
                {
                    needSync = true;
                    break;
                }
            }

            if(needSync)
            {
                soundEnabled = 1;
                updateSoundStatus();
            }
        }
    }

    /**
     * Code "1" offers an update. Confirming it (3001) opens settings.url from the same reply.
     */
    private void checkAppVersion()
    {
        if(versionResult.code.equals("1"))
        {
            showConfirmDialog("发现新版本，是否更新？", 3001);
        }
    }

    private void applyUserInfo()
    {
        // the fetched profile lacks the locally kept session fields, so carry them over
        DriverProfile profile = userInfoResult.user;
        DriverProfile oldProfile = app.driverInfo;
        profile.token = oldProfile.token;
        profile.password = oldProfile.password;
        profile.driverId = oldProfile.driverId;
        profile.account = oldProfile.account;
        app.driverInfo = profile;
    }

    /**
     * Each reply is parsed into its own result field and handed to activityHandler by message code. The
     * matching apply method reads that field, so a second reply of the same kind that arrives
     * before the message is handled replaces the first. On failure, pendingMessage is set before
     * 100 is posted on handler, and 200 follows when the code is "GB2006". Failed replies for 80,
     * 81 and 123 post nothing; any parse exception posts 101.
     */
    @Override
    public void onResponse(byte regId, String response)
    {
        super.onResponse(regId, response);

        try
        {
            switch (regId)
            {
                case 0:
                {
                    carModelResult = ResponseParser.parseDictList(response);

                    if (carModelResult.success)
                    {
                        activityHandler.sendEmptyMessage(7);
                    }
                    else
                    {
                        pendingMessage = carModelResult.message;
                        handler.sendEmptyMessage(100);

                        if ("GB2006".equals(carModelResult.code))
                        {
                            handler.sendEmptyMessage(200);
                        }
                    }

                    break;
                }
                case 4:
                {
                    userInfoResult = ResponseParser.parseProfile(response);

                    if (userInfoResult.success)
                    {
                        activityHandler.sendEmptyMessage(2);
                    }
                    else
                    {
                        pendingMessage = userInfoResult.message;
                        handler.sendEmptyMessage(100);

                        if ("GB2006".equals(userInfoResult.code))
                        {
                            handler.sendEmptyMessage(200);
                        }
                    }

                    break;
                }
                case 34:
                {
                    subbedLinesResult = ResponseParser.parseLineList(response);

                    if (subbedLinesResult.success)
                    {
                        activityHandler.sendEmptyMessage(0);
                    }
                    else
                    {
                        pendingMessage = subbedLinesResult.message;
                        handler.sendEmptyMessage(100);

                        if ("GB2006".equals(subbedLinesResult.code))
                        {
                            handler.sendEmptyMessage(200);
                        }
                    }

                    break;
                }
                case 30:
                {
                    lineOpResult = ResponseParser.parseBaseResult(response);

                    if (lineOpResult.success)
                    {
                        activityHandler.sendEmptyMessage(1);
                    }
                    else
                    {
                        pendingMessage = lineOpResult.message;
                        handler.sendEmptyMessage(100);

                        if ("GB2006".equals(lineOpResult.code))
                        {
                            handler.sendEmptyMessage(200);
                        }
                    }

                    break;
                }
                case 10:
                {
                    waitTranPageResult = ResponseParser.parseOrderList(response);

                    // A failed reply holds no orders, so applyWaitTranPage only ends the pull.
                    activityHandler.sendEmptyMessage(3);
                    if (!waitTranPageResult.success)
                    {
                        pendingMessage = waitTranPageResult.message;
                        handler.sendEmptyMessage(100);

                        if ("GB2006".equals(waitTranPageResult.code))
                        {
                            handler.sendEmptyMessage(200);
                        }
                    }

                    break;
                }
                case 11:
                {
                    assignOrderResult = ResponseParser.parseTradeList(response);

                    if (assignOrderResult.success)
                    {
                        activityHandler.sendEmptyMessage(4);
                    }
                    else
                    {
                        pendingMessage = assignOrderResult.message;
                        handler.sendEmptyMessage(100);

                        if ("GB2006".equals(assignOrderResult.code))
                        {
                            handler.sendEmptyMessage(200);
                        }
                    }

                    break;
                }
                case 22:
                {
                    assignAcceptResult = ResponseParser.parseBaseResult(response);

                    if (assignAcceptResult.success)
                    {
                        activityHandler.sendEmptyMessage(5);
                    }
                    else
                    {
                        pendingMessage = assignAcceptResult.message;
                        handler.sendEmptyMessage(100);

                        if ("GB2006".equals(assignAcceptResult.code))
                        {
                            handler.sendEmptyMessage(200);
                        }
                    }

                    break;
                }
                case 58:
                {
                    areaResult = ResponseParser.parseAreaList(response);

                    if (areaResult.success)
                    {
                        // The reply is stored as received, before the area tree is built on the
                        // main thread.
                        PrefUtils.setPref(this, "areaList", response);
                        activityHandler.sendEmptyMessage(6);
                    }
                    else
                    {
                        pendingMessage = areaResult.message;
                        handler.sendEmptyMessage(100);

                        if ("GB2006".equals(areaResult.code))
                        {
                            handler.sendEmptyMessage(200);
                        }
                    }

                    break;
                }
                case 82:
                {
                    voiceSyncResult = ResponseParser.parseBaseResult(response);

                    if (voiceSyncResult.success)
                    {
                        activityHandler.sendEmptyMessage(8);
                    }
                    else
                    {
                        pendingMessage = voiceSyncResult.message;
                        handler.sendEmptyMessage(100);

                        if ("GB2006".equals(voiceSyncResult.code))
                        {
                            handler.sendEmptyMessage(200);
                        }
                    }

                    break;
                }
                case 80:
                {
                    unreadMessageResult = ResponseParser.parseMessageList(response);

                    if (unreadMessageResult.success)
                    {
                        activityHandler.sendEmptyMessage(9);
                    }

                    break;
                }
                case 81:
                {
                    messageReadResult = ResponseParser.parseBaseResult(response);

                    if (messageReadResult.success)
                    {
                        activityHandler.sendEmptyMessage(10);
                    }

                    break;
                }
                case 123:
                {
                    versionResult = ResponseParser.parseUpdateInfo(response);

                    if(versionResult.success)
                    {
                        activityHandler.sendEmptyMessage(11);
                    }

                    break;
                }
            }
        }
        catch (Exception ex)
        {
            handler.sendEmptyMessage(101);
        }
    }

    protected void initScreen()
    {
        initHeader();
        initRadioButtons();
        initListViews();
        initWaitTranViews();
        initAssignOrderViews();
        updateBottomTab(0);
    }

    private void initListViews()
    {
        kind0ScrollView = findViewById(R.id.scrollviewKind0);
        soundStatusText = findViewById(R.id.textViewSoundStatus);
        soundStatusImage = findViewById(R.id.imageViewSoundStatus);
        soundStatusImage.setOnClickListener(this);
        updateSoundStatus();
        routeNumText = findViewById(R.id.textViewRouteNum);
        lineListView = findViewById(R.id.listViewLine);
        lineListView.setOnItemClickListener(this);
        lineListView.setOnItemLongClickListener(this);
        addLineButton = findViewById(R.id.buttonAddLine);
        addLineButton.setOnClickListener(this);
        refreshSubbedLineAdapter();
    }

    private void initWaitTranViews()
    {
        kind1Layout = findViewById(R.id.layoutKind1);
        startAreaLayout = findViewById(R.id.layoutStartArea);
        startAreaLayout.setOnClickListener(this);
        startAreaText = findViewById(R.id.textViewStartArea);
        endAreaLayout = findViewById(R.id.layoutEndArea);
        endAreaLayout.setOnClickListener(this);
        endAreaText = findViewById(R.id.textViewEndArea);
        moreFilterLayout = findViewById(R.id.layoutMoreFilter);
        moreFilterLayout.setOnClickListener(this);
        waitTranRefreshList = findViewById(R.id.pullToRefreshListViewWaitTran);
        // BOTH allows pulling down to reload and pulling up for the next page. applyWaitTranPage
        // narrows it to PULL_FROM_START once everything is loaded.
        waitTranRefreshList.setMode(PullToRefreshBase.Mode.BOTH);
        waitTranRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>()
        {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView)
            {
                if(waitTranListView != null)
                {
                    // When the pull came from the start, the list is cleared and restarts at
                    // page 1. Otherwise the page in pageIndex is fetched and appended.
                    if (waitTranRefreshList.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START)
                    {
                        pageIndex = 1;
                        waitTranOrders.clear();
                        refreshWaitTranAdapter();
                    }

                    requestWaitTranOrders();
                }
            }
        });
        waitTranListView = waitTranRefreshList.getRefreshableView();
        waitTranListView.setEmptyView(LayoutInflater.from(this).inflate(R.layout.item_list_empty_view, null));
        waitTranListView.setSelector(android.R.color.transparent);
        // An empty footer, which is one of the two footers applyWaitTranPage expects before it
        // adds the no-more footer.
        waitTranListView.addFooterView(new View(this));
        waitTranListView.setOnItemClickListener(this);
        refreshWaitTranAdapter();
    }

    private void initAssignOrderViews()
    {
        newOrderDot = findViewById(R.id.imageViewDot);
        assignOrderListView = findViewById(R.id.listViewAssignOrder);
        // ListView only toggles the empty view's visibility, so the view is added to the list's
        // parent to be displayed at all.
        View emptyView = LayoutInflater.from(this).inflate(R.layout.item_list_empty_view, null);
        ((ViewGroup)assignOrderListView.getParent()).addView(emptyView);
        assignOrderListView.setEmptyView(emptyView);
        assignOrderListView.setSelector(android.R.color.transparent);
        assignOrderListView.addFooterView(new View(this));
        assignOrderListView.setOnItemClickListener(this);
        refreshAssignOrderAdapter();
    }

    /**
     * Adapters keep the list they were built with, so subbedLines, waitTranOrders and assignOrders
     * are changed in place and never reassigned. Later calls only notify.
     */
    private void refreshSubbedLineAdapter()
    {
        if(subbedLineAdapter == null)
        {
            subbedLineAdapter = new RouteAdapter(this, subbedLines);
            lineListView.setAdapter(subbedLineAdapter);
        }
        else
        {
            subbedLineAdapter.notifyDataSetChanged();
        }
    }

    private void applyWaitTranPage()
    {
        waitTranRefreshList.onRefreshComplete();

        if(waitTranPageResult.orders.size() > 0)
        {
            // pageIndex advances only when a page has rows, so an empty reply asks for the same
            // page next time.
            pageIndex++;

            for(int i = 0; i < waitTranPageResult.orders.size(); i++)
            {
                OrderDetail order = waitTranPageResult.orders.get(i);
                Area originArea = app.findArea(order.origin.areaId);

                // Prefixes are merged only when the origin area is known and the order's origin
                // prefix does not already start with it. For an area prefix "P" and an order
                // prefix "Q" the result is "PQ", and a repeat pass leaves "PQ" alone. The
                // destination is prefixed only inside this branch.
                if(originArea != null && !order.origin.areaName.startsWith(originArea.fullName))
                {
                    order.origin.areaName = originArea.fullName + order.origin.areaName;
                    Area destArea = app.findArea(order.destination.areaId);

                    if(destArea != null)
                    {
                        order.destination.areaName = destArea.fullName + order.destination.areaName;
                    }
                }
            }

            waitTranOrders.addAll(waitTranPageResult.orders);

            // Loading stops at exactly total. When the accumulated count equals it, only
            // pull-from-start stays enabled and the no-more footer is shown. For example, a total
            // of 25 delivered as 10, 10 and 5 reaches 25 on the third page.
            if(waitTranOrders.size() == waitTranPageResult.total)
            {
                waitTranRefreshList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

                // The no-more footer is added only when exactly two footers are present: the empty
                // one added in initWaitTranViews and one more. Once it is in, the count is three,
                // so later pages never add it twice. After removeFooterView the count drops back
                // and it can be added again.
                if(waitTranListView.getFooterViewsCount() == 2)
                {
                    noMoreFooterView = getLayoutInflater().inflate(R.layout.item_list_view_nomore_footer, null);
                    waitTranListView.addFooterView(noMoreFooterView);
                }
            }
            else
            {
                waitTranRefreshList.setMode(PullToRefreshBase.Mode.BOTH);

                if(noMoreFooterView != null)
                {
                    waitTranListView.removeFooterView(noMoreFooterView);
                }
            }

            refreshWaitTranAdapter();
        }
        else
        {
            waitTranRefreshList.setMode(PullToRefreshBase.Mode.BOTH);

            if(noMoreFooterView != null)
            {
                waitTranListView.removeFooterView(noMoreFooterView);
            }
        }
    }

    private void refreshAssignOrderAdapter()
    {
        if(assignOrderAdapter == null)
        {
            assignOrderAdapter = new AssignOrderAdapter(this, assignOrders);
            assignOrderListView.setAdapter(assignOrderAdapter);
        }
        else
        {
            assignOrderAdapter.notifyDataSetChanged();
        }
    }

    private void requestAudioFocus()
    {
        audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only RESULT_OK results act. Request codes: 1001 delete line, 1010 and 1011 start and end
        // area, 1012 more filters, 1013 accept order, 3001 update.
        if (resultCode == RESULT_OK)
        {
            switch (requestCode)
            {
                case 1001:
                {
                    requestDeleteLine(subbedLines.get(removeIndex));

                    break;
                }
                // A null selectedArea clears the filter and restores the placeholder text. Either
                // way, the list restarts from page 1.
                case 1010:
                {
                    startArea = app.selectedArea;

                    if(startArea == null)
                    {
                        startAreaText.setText(R.string.beginName);
                    }
                    else
                    {
                        startAreaText.setText(startArea.areaName);
                    }

                    pageIndex = 1;
                    waitTranOrders.clear();
                    refreshWaitTranAdapter();
                    requestWaitTranOrders();

                    break;
                }
                case 1011:
                {
                    endArea = app.selectedArea;

                    if(endArea == null)
                    {
                        endAreaText.setText(R.string.endName);
                    }
                    else
                    {
                        endAreaText.setText(endArea.areaName);
                    }
                    pageIndex = 1;
                    waitTranOrders.clear();
                    refreshWaitTranAdapter();
                    requestWaitTranOrders();

                    break;
                }
                case 1012:
                {
                    pageIndex = 1;
                    waitTranOrders.clear();
                    refreshWaitTranAdapter();
                    requestWaitTranOrders();

                    break;
                }
                case 1013:
                {
                    requestAcceptAssignOrder(app.trade);

                    break;
                }
                case 3001:
                {
                    openFile(versionResult.updateInfo.file);

                    break;
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back does not finish this screen; it calls goHome instead.
     */
    @Override
    public void onBackPressed()
    {
        goHome();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId)
    {
        if (group == radioGroupKind)
        {
            // radioButtonKind0 shows the wait-transport list (kind1Layout) and sets kindIndex 0.
            // radioButtonKind1 shows the subscribed lines (kind0ScrollView). onClick and onResume
            // rely on these kindIndex values.
            switch (checkedId)
            {
                case R.id.radioButtonKind0:
                {
                    kindIndex = 0;
                    kind0ScrollView.setVisibility(View.GONE);
                    kind1Layout.setVisibility(View.VISIBLE);
                    assignOrderListView.setVisibility(View.GONE);

                    // A tab fetches only when its list is empty, except subscribed lines, which
                    // are always fetched again.
                    if(waitTranOrders.size() == 0)
                    {
                        requestWaitTranOrders();
                    }

                    break;
                }
                case R.id.radioButtonKind1:
                {
                    kindIndex = 1;
                    kind0ScrollView.setVisibility(View.VISIBLE);
                    kind1Layout.setVisibility(View.GONE);
                    assignOrderListView.setVisibility(View.GONE);
                    requestSubbedLines();

                    break;
                }
                case R.id.radioButtonKind2:
                {
                    kindIndex = 2;
                    kind0ScrollView.setVisibility(View.GONE);
                    kind1Layout.setVisibility(View.GONE);
                    assignOrderListView.setVisibility(View.VISIBLE);
                    newOrderDot.setVisibility(View.GONE);

                    if(assignOrders.size() == 0)
                    {
                        requestAssignOrders();
                    }

                    break;
                }
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        super.onClick(v);

        if (v == rightImageView)
        {
            openActivity(MessageListActivity.class);
        }
        else if(v == startAreaLayout)
        {
            Intent intent = new Intent(this, CommonSelectAreaActivity.class);
            intent.putExtra("type", 1);
            startActivityForResult(intent, 1010);
        }
        else if(v == endAreaLayout)
        {
            Intent intent = new Intent(this, CommonSelectAreaActivity.class);
            intent.putExtra("type", 1);
            startActivityForResult(intent, 1011);
        }
        else if(v == moreFilterLayout)
        {
            Intent intent = new Intent(this, WaitTranMoreFilterActivity.class);
            startActivityForResult(intent, 1012);
        }
        else if(v == soundStatusImage)
        {
            // With no subscribed lines, the flag flips locally at once. Otherwise the server is
            // asked to switch the lines, and the flag flips on its reply.
            if(subbedLines.size() == 0)
            {
                if(soundEnabled == 0)
                {
                    soundEnabled = 1;
                }
                else
                {
                    soundEnabled = 0;
                }

                updateSoundStatus();
            }
            else
            {
                if(soundEnabled == 0)
                {
                    requestLineSpeechSync(1);
                }
                else
                {
                    requestLineSpeechSync(0);
                }
            }
        }
        else if(v == addLineButton)
        {
            openActivity(AddLineActivity.class);
        }
        else
        {
            try
            {
                // Tags are row indexes written as text. A non-numeric tag throws and is swallowed,
                // and the bottom tabs are checked next. kindIndex picks the list: 0 for
                // wait-transport, 2 for assigned orders.
                if(v.getTag() != null)
                {
                    String tag = v.getTag().toString();

                    if(tag.length() > 0)
                    {
                        int index = Integer.parseInt(tag);

                        switch (kindIndex)
                        {
                            case 0:
                            {
                                OrderDetail orderDetail = waitTranOrders.get(index);

                                try
                                {
                                    CommonUtils.dial(this,orderDetail.contactTel);
                                }
                                catch (Exception ex)
                                {
                                    showToastMessage("拨打电话失败");
                                }

                                break;
                            }
                            case 2:
                            {
                                app.trade = assignOrders.get(index);
                                showConfirmDialog("确认要承接该运单吗？", 1013);

                                break;
                            }
                        }
                    }
                }
            }
            catch (Exception ex)
            {

            }

            // Tab 0 is this screen, so it does nothing. The other tabs open their activity with no
            // transition animation.
            if(bottomLayouts != null && bottomLayouts.length > 0)
            {
                for (int i = 0; i < bottomLayouts.length; i++)
                {
                    if (v == bottomLayouts[i])
                    {
                        Class pageClass;

                        switch (i)
                        {
                            case 0:
                            {
                                return;
                            }
                            case 1:
                            {
                                // ignored during the first three seconds after start
                                long clickTime = System.currentTimeMillis();

                                if(clickTime - lastClickTime > 3000)
                                {
                                    pageClass = DeliverGoodsActivity.class;
                                }
                                else
                                {
                                    return;
                                }

                                break;
                            }
                            case 2:
                            {
                                pageClass = NaviActivity.class;

                                break;
                            }
                            case 3:
                            {
                                pageClass = MyActivity.class;

                                break;
                            }
                            default:
                            {
                                return;
                            }
                        }

                        openActivity(pageClass);
                        overridePendingTransition(0, 0);

                        break;
                    }
                }
            }
        }
    }

    private Intent uploadIntent;

    /**
     * Views are built before any request, because replies update them through activityHandler. The tick
     * thread starts after the views exist, since each tick refreshes the wait-transport adapter.
     * lastClickTime is set last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        initSpeech();
        initScreen();
        lastAccount = app.driverInfo.driverId;
        requestWaitTranOrders();
        requestUserInfo();

        // The area tree is fetched only when app.areaList is empty.
        if(app.areaList.size() == 0)
        {
            requestAreaList();
        }

        requestCarModels();
        new Thread(this).start();
        startUploadService();
        requestAppPermissions();
        requestVersionCheck();
        lastClickTime = System.currentTimeMillis();
    }

    /**
     * Clearing running stops the tick thread. The synthesizer is stopped before it is destroyed.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        running = false;

        if(speechSynthesizer != null)
        {
            speechSynthesizer.stopSpeaking();
            speechSynthesizer.destroy();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        Class pageClass;

        if(parent == lineListView)
        {
            app.subbedLine = subbedLines.get(position);
            pageClass = SubbedLineListActivity.class;
        }
        else if(parent == waitTranListView)
        {
            // Row positions here run one ahead of waitTranOrders, so position 1 opens order 0.
            // Positions at or past the list size belong to footer rows and open nothing.
            int index = position - 1;

            if(index >= waitTranOrders.size())
            {
                return;
            }

            app.waitTranOrder = waitTranOrders.get(index);
            pageClass = WaitTranContentActivity.class;
        }
        else if(parent == assignOrderListView)
        {
            app.trade = assignOrders.get(position);
            pageClass = AssignOrderContentActivity.class;
        }
        else
        {
            return;
        }

        openActivity(pageClass);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    {
        if(parent == lineListView)
        {
            // The row is only remembered here; deletion waits for the 1001 confirmation.
            removeIndex = position;
            showConfirmDialog("确定要删除" + subbedLines.get(position).getRouteLabel() + "线路吗？", 1001);

            return true;
        }

        return false;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // A changed driverId means another account, so every list is cleared and refetched. If
        // another tab is showing, checking tab 0 triggers its own fetch through onCheckedChanged;
        // otherwise subscribed lines are requested here.
        if(!lastAccount.equals(app.driverInfo.driverId))
        {
            lastAccount = app.driverInfo.driverId;
            subbedLines.clear();
            refreshSubbedLineAdapter();
            pageIndex = 1;
            waitTranOrders.clear();
            refreshWaitTranAdapter();
            if(kindIndex == 0)
            {
                requestWaitTranOrders();
            }
            newOrderDot.setVisibility(View.GONE);
            assignOrders.clear();
            refreshAssignOrderAdapter();

            if(kindIndex != 0)
            {
                kindRadioButtons[0].setChecked(true);
            }
            else
            {
                requestSubbedLines();
            }
        }
        else
        {
            requestSubbedLines();
            newOrderDot.setVisibility(View.GONE);
            requestAssignOrders();

            // app.waitTranOrder is the order opened from the wait-transport list. If it comes back
            // confirmed, it is dropped from the list by orderNo and then cleared so it is handled
            // only once.
            if(app.waitTranOrder != null && app.waitTranOrder.confirmed)
            {
                for(int i = 0; i < waitTranOrders.size(); i++)
                {
                    OrderDetail orderDetail = waitTranOrders.get(i);

                    if(app.waitTranOrder.orderNo.equals(orderDetail.orderNo))
                    {
                        waitTranOrders.remove(i);
                        break;
                    }
                }

                refreshWaitTranAdapter();
                app.waitTranOrder = null;
            }
        }
    }

    // ticks once a second; every fifth tick polls for new lines to announce while sound is on
    @Override
    public void run()
    {
        // Lets Handlers be created on this thread. loop() is never called, so nothing is
        // dispatched here.
        Looper.prepare();

        try
        {
            // Ends within about a second after onDestroy clears running. Any exception, including
            // an interrupt, also ends the loop silently.
            while(running)
            {
                Thread.sleep(1000);
                tickCount++;
                // Posted every second whether or not anything changed, so the wait-transport list
                // is re-bound once a second.
                activityHandler.sendEmptyMessage(20);

                // tickCount resets at 5 even while sound is off, so polling begins within about
                // five seconds of sound being switched on.
                if(tickCount == 5)
                {
                    if(soundEnabled == 1 && app.driverInfo != null)
                    {
                        requestUnreadMessages();
                    }

                    tickCount = 0;
                }
            }
        }
        catch (Exception e)
        {

        }
    }
}
