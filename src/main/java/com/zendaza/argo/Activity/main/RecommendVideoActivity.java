/*
 * Shows a pager of recommended videos in one of two modes. With isShowMyVideo, entries are built
 * from the user's own uploads in cached host info. Otherwise video infos for a cached host list
 * are fetched from the server. Both paths fill mTimeLineData, drop entries owned by reported
 * users, and assign local file paths by list position. VideoPagerFragment is then added on the UI
 * thread. The process-wide DataCash holds the host list, its raw string form, the host info and
 * the reported-user map. The public methods let the pager load more hosts, rebuild the own-video
 * list and report a video. The local video folder is deleted on destroy.
 */
package com.zendaza.argo.Activity.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.WindowManager.LayoutParams;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.zendaza.argo.Async.ApiHelper;
import com.zendaza.argo.Async.VFHelper;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.BaseActivity;
import com.zendaza.argo.Dialog.ReportDialog;
import com.zendaza.argo.Fragment.VideoPagerFragment;
import com.zendaza.argo.Model.RecommendVideoHostInfo;
import com.zendaza.argo.Model.RecommendVideoInfo;
import com.zendaza.argo.Model.TimeLineData;
import com.zendaza.argo.Others.CallbackHandler;
import com.zendaza.argo.Others.DataCashKeys;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.DataCash;
import com.zendaza.argo.Utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class RecommendVideoActivity extends BaseActivity {

    private VideoPagerFragment mVideoPagerFragment;
    public ReportDialog mReportDialog;
    private final String TAG = "RecommendVideo";
    public static final String TAG_ARRCVIDEO = "ARRCVIDEO ";
    /**
     * Public, but checkTimeLineData replaces the reference instead of editing it, so anyone
     * holding the old list keeps the unfiltered entries.
     */
    public ArrayList<TimeLineData> mTimeLineData = new ArrayList<>();
    public boolean  isShowMyVideo;
    /**
     * Blocks overlapping getMoreHostList requests. It is reset only when a request reaches its
     * done callback.
     */
    boolean bGettingMoreHostList = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isMainSubActivity = true;
        super.onCreate(savedInstanceState);
        // FLAG_SECURE blocks screenshots and hides the window content from non-secure displays.
        getWindow().addFlags(LayoutParams.FLAG_SECURE);

        setContentView(R.layout.dialog_activity_recommended_video);

        // The assignment stores the extra and chooses the mode in one step.
        if(isShowMyVideo = getIntent().getBooleanExtra("isShowMyVideo", false)) {
            makeTimeLineData(()->{
                checkTimeLineData();//리포트한 유저가 있을건데..ㅡㅡ...조회결과에서 걔네만 리스트에서 제외시킨다		
                setTimeLineData();//비디오 리스트 만들기
                runOnUiThread(()->initComponent());
            });
        }
        else {
            // The host list must be cached before getVideoInfos runs, because that method reads
            // the raw host string from the cache.
            checkVideoList(() ->
            getVideoInfos(() -> { //서버로부터 비디오 리스트 가져오기
                checkTimeLineData();//리포트한 유저가 있을건데..ㅡㅡ...조회결과에서 걔네만 리스트에서 제외시킨다
                setTimeLineData();//비디오 리스트 만들기
                runOnUiThread(()->initComponent());
            })
            );
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        //비디오 저장한 폴더 비디오폴더 통채로 삭제
        File videoDir = new File(ArgoConstants.CONTENT_VIDEO_PATH);
        // Removes every thumbnail and per-user subfolder that setTimeLineData pointed into.
        Utils.deleteRecursive(videoDir);
    }

    /**
     * A non-empty cached list is used as is. Otherwise the cache is re-read after
     * getRecommendUserList completes, and a still-empty list finishes with code 1000.
     */
    private void checkVideoList(DoneListener doneListener) {
        List<String> hostList = (List<String>) DataCash.getInstance().get(DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_HOST_LIST);
        if(hostList != null && hostList.size() != 0)
            doneListener.done();
        else
            getRecommendUserList(()-> runOnUiThread(()->{
                List<String> refreshedHostList = (List<String>) DataCash.getInstance().get(DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_HOST_LIST);
                if(refreshedHostList == null || refreshedHostList.size() == 0) {
                    finishOnError(1000);
                    return;
                }
                doneListener.done();
            }));

    }

    private void getVideoInfos(DoneListener doneListener) {
    	
    	// The raw host string is sent unchanged as the userCallNumber parameter.
    	String callNumbers = (String) DataCash.getInstance().get(DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_HOST_LIST_RAW);
    	
        CustomLog.d(TAG, TAG_ARRCVIDEO + "getVideoInfos : " + callNumbers);

        RequestParams param = new RequestParams();
        param.put("userCallNumber", callNumbers);

        VFHelper.getInstance().getRecommendVideoInfos(param, new CallbackHandler(getApplicationContext()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            	String result = new String(responseBody);
            	CustomLog.d(TAG, TAG_ARRCVIDEO + "getVideoInfos onSuccess : " + result);

            	// The host caches are cleared and a new list request starts with no listener
            	// before parsing. Until that list arrives, getMoreHostList returns early, and the
            	// consumed list is never reused even if parsing fails.
            	refreshHostListCache();

                try {
            		
            		// Parsed entries are appended, so load-more results accumulate after existing
            		// ones. An exception mid-array keeps the elements parsed before it.
            		JSONArray arr = new JSONArray(result);
            		for(int i = 0; i < arr.length(); i++) {
            			
            			JSONObject jsonObj = arr.getJSONObject(i);
            			RecommendVideoInfo info = new Gson().fromJson(jsonObj.toString(), RecommendVideoInfo.class);
            			mTimeLineData.add(new TimeLineData(info));
            		}
            		
            	} catch (Exception e) {
            		e.printStackTrace();
            	}

                // The size includes entries from earlier loads, so a load-more that yields nothing
                // still calls done.
                if (mTimeLineData.size() == 0)
                    finishOnError(1000);
                else
                    doneListener.done();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);

                CustomLog.d(TAG, TAG_ARRCVIDEO + "getVideoInfos onFailure : " + statusCode);

                // Any failure, including one during load-more, closes the screen with code 1000.
                finishOnError(1000);
            }
        });

    }

    private void makeTimeLineData(DoneListener doneListener) {
    	
    	// Own-video mode copies only the number and registration date from each cached file. Each
    	// entry is owned by the user's own call number, so its path lands in the user's own
    	// folder. The list is cleared first so a refresh rebuilds it from scratch, and done runs
    	// synchronously on the caller's thread.
    	RecommendVideoHostInfo hostInfo = (RecommendVideoHostInfo) DataCash.getInstance().get(DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_HOST_INFO);
    	mTimeLineData.clear(); 
    	
    	for(int i = 0; i < hostInfo.fileList.size(); i++) {
    		RecommendVideoInfo.Video video = hostInfo.fileList.get(i);
    		RecommendVideoInfo info = new RecommendVideoInfo();
    		info.video.videoNumber = video.videoNumber;
    		info.video.regDate = video.regDate;
    		info.user.userCallNumber = ArgoConstants.MY_CALL_NUMBER;
    		
    		mTimeLineData.add(new TimeLineData(info));
    	}
    	doneListener.done();
    }


    private void checkTimeLineData(){
        ArrayList<TimeLineData> checkedList = new ArrayList<>();
        HashMap<String, String> reportUserList = (HashMap<String, String>) DataCash.getInstance().get(DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_REPORT_USER_LIST);

        for(TimeLineData data : mTimeLineData)
        {
            // The report map is keyed by call number; the stored values are ignored here.
            if(!reportUserList.containsKey(data.info.user.userCallNumber))
                checkedList.add(data);
        }

        mTimeLineData = checkedList;
    }

    private void setTimeLineData(){

        // Example: at index 2, user "123" and video 45 give thumbnail CONTENT_VIDEO_PATH + "2.jpg"
        // and video path CONTENT_VIDEO_PATH + "123/45.mp4". Thumbnail names follow list position,
        // so filtering or a refresh changes which file a video maps to.
        for(int i = 0; i < mTimeLineData.size(); i++)
        {
            TimeLineData data = mTimeLineData.get(i);
            data.videoThumbPath = ArgoConstants.CONTENT_VIDEO_PATH + i +".jpg";
            data.videoDir = ArgoConstants.CONTENT_VIDEO_PATH + data.info.user.userCallNumber + File.separator;
            data.videoName = data.info.video.videoNumber +".mp4";
            data.videoPath = data.videoDir + data.videoName;
        }
        
    }

    private void initComponent() {


        mVideoPagerFragment = VideoPagerFragment.newInstance(this);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.parent_of_fragment, mVideoPagerFragment);
        // commitAllowingStateLoss avoids the exception a normal commit throws if the async
        // callback lands after state was saved.
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {

        // Double press to exit: a second press within 2000 ms finishes the screen. For example,
        // presses at 10000 and 11500 give 1500, which finishes. A press at 12500 gives 2500, which
        // stores the time and shows the toast again. A negative interval also just re-arms.
        long time = System.currentTimeMillis();
        long intervalTime = time - backPressedTime;
        try {
            if (0 <= intervalTime && 2000 >= intervalTime) {
                finish();
            } else {
                backPressedTime = time;
                Utils.showSimpleToast(this, R.string.LN_ETC_BACK, Toast.LENGTH_SHORT);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
    
    private void refreshHostListCache() {
    	DataCash.getInstance().put(DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_HOST_LIST, null);
    	DataCash.getInstance().put(DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_HOST_LIST_RAW, null);
    	getRecommendUserList(null);
    }

    /**
     * 
     * 목록을 새로고침 시키기 위한 메소드
     */
    public void refreshMyVideoList() {

        //뷰 새로고침 이전에 결과값을 리턴해주기 위함
        setResult(Activity.RESULT_OK);

        // The result is set before anything else so the caller sees RESULT_OK even when an empty
        // list closes the screen. This path skips checkTimeLineData.
        lookupRecommendVideoHostInfo(()->{
            makeTimeLineData(()->{
                setTimeLineData();
                runOnUiThread(()->{
                    mVideoPagerFragment.refreshPagerAll();
                    // Removing the last own video closes the screen with the not-uploaded message.
                    if (mTimeLineData.size() == 0)
                        finishOnError(1000,getString(R.string.LN_VIDEO_NOT_UPLOADED));

                });
            });
        });
    }
	
	public void getMoreHostList() {
		
		// Returns early while a load is running, or while refreshHostListCache has emptied the
		// host list and no new one has arrived.
		if(bGettingMoreHostList) return;
        List<String> hostList = (List<String>) DataCash.getInstance().get(DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_HOST_LIST);
        if(hostList == null || hostList.size() == 0) return;

        bGettingMoreHostList = true;
		getVideoInfos(() -> { //서버로부터 비디오 리스트 가져오기
            checkTimeLineData();//리포트한 유저가 있을건데..ㅡㅡ...조회결과에서 걔네만 리스트에서 제외시킨다
            setTimeLineData();//비디오 리스트 만들기

            runOnUiThread(()->{
                // The adapter is notified only while the fragment is still attached.
                if(mVideoPagerFragment != null && mVideoPagerFragment.isAdded())
                    mVideoPagerFragment.mVideoPagerAdapter.notifyDataSetChanged();

            });
            bGettingMoreHostList = false;
        });

    }
	
	/**
     * 
     * 신고하기 다이얼로그 보여주는 메소드
     */
    public void showReportDialog(String videoId) {	

        // A null or empty id shows nothing.
        if(StringUtils.isNullOrEmpty(videoId)) return;

        try {
        	runOnUiThread(() -> {
        		// The report dialog's callback dismisses it and shows a non-cancelable
        		// confirmation with only a confirm button. Confirming sends the report for the
        		// target user and reason.
        		mReportDialog = new ReportDialog(this, videoId, ReportDialog.ReportType.recommendVideo, (targetUser, reason) -> {
        	        mReportDialog.dismiss();

        	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	        builder.setCancelable(false);
        	        builder.setPositiveButton(getString(R.string.LN_CONFIRM), (dialog, which) -> reportUser(targetUser, reason));
        	        builder.setMessage(getString(R.string.LN_VIDEO_REPORT_MESSAGE));
        	        builder.create().show();
        		});
        		
        		mReportDialog.show();
	        	if(mReportDialog != null)
	        		mReportDialog.ready();
        	});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 
     * 유저 신고 메소드
     */
    private void reportUser(final String currentUserCallNumber, final String reason) {

        CustomLog.d(TAG + hashCode(), "reportUser currentCallNumber:" + currentUserCallNumber + " , reason: " + reason);

        RequestParams param = new RequestParams();
        // The reason goes in the body as reportCode; the reported user's call number is passed
        // separately.
        param.add("reportCode", reason);

        ApiHelper.getInstance().reportUser(currentUserCallNumber, param, new CallbackHandler(this) {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {
                CustomLog.e(TAG + RecommendVideoActivity.this.hashCode(), "reportUser success");

                // The timestamp uses the device's default time zone. It is stored as the map
                // value, while filtering only checks keys.
                Date currentDate = new Date();
                String pattern = "yyyy-MM-dd HH:mm:ss";
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
                String formatDate  = simpleDateFormat.format(currentDate);

                HashMap<String, String> reportUserList = (HashMap<String, String>) DataCash.getInstance().get(DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_REPORT_USER_LIST);
                reportUserList.put(currentUserCallNumber, formatDate);
                // Written back to the shared cache so later screens skip this user too. Finishing
                // then closes the pager.
                DataCash.getInstance().put(DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_REPORT_USER_LIST, reportUserList);

                finish();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                // On failure the pager stays open and a retry toast is shown.
                Utils.showSimpleToast(RecommendVideoActivity.this ,R.string.LN_RETRY);
            }
        }, null);

    }
}
