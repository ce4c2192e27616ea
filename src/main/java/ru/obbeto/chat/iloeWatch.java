/*
 * Activity for a live video session with side text chat. onCreate locks the window into a secure,
 * always-on state and reads the initiator flag. It derives a translucent overlay colour from night
 * mode and saved settings, then registers a ChatHelper listener that dispatches server JSON by its
 * "s" code. Finally it prepares the remote renderer and opens the RTC link through initCall.
 * Server events restart the call, forward signalling to rtcClient, or end the activity with a
 * result and "quit" extra. Teardown goes through shutdown, which runs once under the finishing
 * guard.
 */
package ru.obbeto.chat;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

public class iloeWatch extends AppCompatActivity {
    /**
     * Created in onCreate; its context is shared by the remote renderer and every RtcConnection,
     * and shutdown releases it.
     */
    private EglBase eglBase;
    private boolean initiator=false;
    /**
     * Set when the connection reports ready and cleared on the first reconnect attempt;
     * toggleHeader does nothing while it is false.
     */
    boolean remoteReady=false;
    boolean audioEnabled=true;
    boolean speakerOn=true;
    boolean headerVisible=true;
    boolean expandIconShown=false;
    boolean remoteFrontCamera=false;
    /**
     * Makes shutdown run once, although onPause, onDestroy and several server events all call it.
     */
    boolean finishing=false;
    Context appContext;
    SurfaceViewRenderer remoteRenderer=null;
    RtcConnection rtcClient;
    private SurfaceViewRenderer localRenderer=null;
    RendererCommon.ScalingType scalingType=RendererCommon.ScalingType.SCALE_ASPECT_FILL;
    iloeLay remoteLayout;
    private boolean nightMode=false;
    /**
     * Icon colour with its alpha cut to 30 percent in onCreate.
     */
    int overlayColor;
    /**
     * One shared listener serves every button wired at the end of onCreate.
     */
    private final View.OnClickListener clickListener=new WatchClickListener(this);
    /**
     * Any Throwable is swallowed and a detached view is left alone, so callers need no checks.
     */
    static final void removeFromParent(View v){
        try{
            ViewGroup vg;
            vg=(ViewGroup)v.getParent();
            if(vg!=null)
                vg.removeView(v);
        }catch(Throwable ignored){}
    }
    static final void scrollToBottom(ScrollView sv){
        sv.fullScroll(View.FOCUS_DOWN);
    }
    /**
     * Closes any previous connection first, so initCall can run again when a join reply arrives
     * after onCreate already opened one.
     */
    private void initCall(){
        if(rtcClient!=null)
            rtcClient.close();
        RtcConnection.SessionListener sessionListener=
                new RtcConnection.SessionListener() {
                    @Override
                    public void onCallReady(){
                        remoteReady=true;
                        updateRemoteView();
                    }
                    @Override
                    public void onMessageReceived(String m){
                        // Chat text from the peer arrives encrypted and is decrypted with the
                        // session key before being posted to the UI thread.
                        runOnUiThread(new ChatMessageAdder(iloeWatch.this,true,
                                ChatHelper.decrypt(ChatHelper.getSessionKey(),m)));
                    }
                    @Override
                    public void onCameraSwitched(){
                    }
                    @Override
                    public void onRenderersSwapped(){
                        updateRemoteView();
                    }
                };
        rtcClient=new RtcConnection(sessionListener);
        // Local and remote renderers and the EGL context come from fields set in onCreate; audio
        // and speaker follow the current toggles.
        rtcClient.initConnection(appContext,initiator,false,
                eglBase.getEglBaseContext(),localRenderer,remoteRenderer,
                true,true,false,0,
                0,true,audioEnabled,speakerOn,false);
    }
    private void hideKeyboard(){
        // Uses the decor view's token so the keyboard closes whichever view holds focus.
        if((getWindow()!=null)&&(getWindow().getDecorView()!=null)){
            InputMethodManager imm=(InputMethodManager)getSystemService(
                    INPUT_METHOD_SERVICE);
            if(imm!=null){
                imm.hideSoftInputFromWindow(getWindow().getDecorView().
                        getWindowToken(),0);
            }
        }
    }
    final void postMessage(String m,boolean isIn){
        // Posted through runOnUiThread, so it can be called from network threads.
        runOnUiThread(new ChatMessageAdder(this,isIn,m));
    }
    @Override
    protected void onCreate(Bundle bundle){
        super.onCreate(bundle);
        // Must precede setContentView, which comes later in this method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,WindowManager.LayoutParams.FLAG_SECURE);
        final Intent intent=getIntent();
        Bundle extras=intent.getExtras();
        // Extra "i" is passed to the connection as its initiator flag and defaults to false.
        if(extras!=null)
            initiator=extras.getBoolean("i",false);
        final SharedPreferences preferences=getSharedPreferences(
                "iloeSettings",MODE_PRIVATE);
        setContentView(R.layout.iloewatch);
        // without a saved setting, night mode follows the time of day
        if(preferences.contains("night"))
            nightMode=preferences.getBoolean("night",nightMode);
        else{
            int hour=Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            // For example, hour 22 or 3 turns night mode on, while 6 through 19 leave it off.
            if((hour>=20)||(hour<6))
                nightMode=true;
        }
        overlayColor=ContextCompat.getColor(this,
                (nightMode?R.color.colorIconsNaughty:R.color.colorIcons));
        // A saved colour replaces the default but still gets its alpha reduced below.
        if(preferences.contains("color"))
            overlayColor=preferences.getInt("color",overlayColor);
        int alpha=Color.alpha(overlayColor);
        // For example, an alpha of 255 becomes round(76.5) = 77, with the RGB parts unchanged.
        overlayColor=Color.argb(Math.round(alpha*0.3F),Color.red(overlayColor),
                Color.green(overlayColor),Color.blue(overlayColor));
        appContext=getApplicationContext();
        ChatHelper.setChatState(5);
        ChatHelper.setListener(new ChatHelper.HelperListener() {
            @Override
            public void onDisconnected(){
                // A lost link finishes with RESULT_OK and quit=2; a normal end from the peer
                // uses quit=1.
                Intent intent=new Intent();
                intent.putExtra("quit",2);
                setResult(RESULT_OK,intent);
                // Ends without sending the bye code, then finishes.
                shutdown(false,true);
            }
            @Override
            public void onReconnecting(int count){
                // Only the first attempt after readiness clears the flag and hides the keyboard;
                // every attempt updates the retry display.
                if(remoteReady){
                    remoteReady=false;
                    hideKeyboard();
                }
                runOnUiThread(new RetryCountUpdater(iloeWatch.this,count));
            }
            @Override
            public void onMessageReceived(String m){
                try{
                    JSONObject json=new JSONObject(m);
                    // "s" arrives as a string and is parsed; codes other than 0, 1, 9 and 14 are
                    // ignored.
                    int cmdCode=Integer.parseInt(json.getString("s"));
                    switch(cmdCode){
                        // Only join replies with "a"==3 are handled. "i"==2 starts the call and
                        // "i"==0 closes with quit=1. finishHandshake runs for any "i" value.
                        case 0:
                            if(Integer.parseInt(json.getString("a"))!=3)
                                break;
                            cmdCode=Integer.parseInt(json.getString("i"));
                            if(cmdCode==2){
                                runOnUiThread(new RetryHider(iloeWatch.this));
                                // The reconnect info in "e" is optional and is stored before the
                                // call restarts.
                                if(json.has("e"))
                                    ChatHelper.setReconnectInfo(json.getString("e"));
                                initCall();
                            }else if(cmdCode==0){
                                Intent intent=new Intent();
                                intent.putExtra("quit",1);
                                setResult(RESULT_OK,intent);
                                shutdown(false,true);
                            }
                            ChatHelper.finishHandshake();
                            break;
                        case 1:
                            ChatHelper.handleServiceMessage(json,appContext);
                            break;
                        // A close command ends the session like a peer close, with quit=1 and no
                        // bye sent.
                        case 9:
                            Intent intent=new Intent();
                            intent.putExtra("quit",1);
                            setResult(RESULT_OK,intent);
                            shutdown(false,true);
                            break;
                        // Signalling, chosen by "t". 1 and 2 carry the remote answer and offer
                        // SDP. 3 carries an ICE candidate (mid "p", line index "x"). 4 sets the
                        // partner's camera side and renegotiates. 5 is a hang-up. 6 is encrypted chat text. 7 sets
                        // it only. 10 and 11 mark SDP readiness. Other values are ignored.
                        case 14:
                            switch(Integer.parseInt(json.getString("t"))){
                                case 1:
                                    String sdp=json.getString("m");
                                    // Signalling that arrives before rtcClient exists, or after
                                    // shutdown has nulled it, is dropped.
                                    if(rtcClient!=null)rtcClient.setRemoteSdp(sdp,
                                            "answer");
                                    break;
                                case 2:
                                    sdp=json.getString("m");
                                    if(rtcClient!=null)rtcClient.setRemoteSdp(sdp,
                                            "offer");
                                    break;
                                case 3:
                                    String sdpMid=json.getString("p");
                                    int sdpMLineIndex=Integer.parseInt(json.getString("x"));
                                    sdp=json.getString("m");
                                    if(rtcClient!=null)rtcClient.addRemoteCandidate(sdp,sdpMid,
                                            sdpMLineIndex);
                                    break;
                                case 4:
                                    remoteFrontCamera=json.getInt("x")==1;
                                    if(rtcClient!=null)rtcClient.createOffer();
                                    break;
                                case 5:
                                    // Peer hang-up finishes with RESULT_CANCELED and no quit
                                    // extra.
                                    setResult(RESULT_CANCELED);
                                    shutdown(false,true);
                                    break;
                                case 6:
                                    sdp=json.getString("m");
                                    runOnUiThread(new ChatMessageAdder(iloeWatch.this,true,
                                            ChatHelper.decrypt(ChatHelper.getSessionKey(),sdp)));
                                    break;
                                case 7:
                                    remoteFrontCamera=json.getInt("x")==1;
                                    updateRemoteView();
                                    break;
                                case 10:
                                    if(rtcClient!=null)rtcClient.markOwnSdpReady();
                                    break;
                                case 11:
                                    if(rtcClient!=null)rtcClient.markPeerSdpReady();
                                    break;
                            }
                            break;
                    }
                }catch(JSONException e){
                    e.printStackTrace();
                }
            }
            @Override
            public void onConnectFailed(){
                Intent intent=new Intent();
                intent.putExtra("quit",2);
                setResult(RESULT_OK,intent);
                shutdown(false,true);
            }
        });
        // The remote renderer is initialised with the EGL context before initCall hands it to the
        // connection.
        remoteRenderer=findViewById(R.id.remote_iloe_view);
        remoteLayout=findViewById(R.id.remote_iloe);
        eglBase=EglBase.create();
        remoteRenderer.init(eglBase.getEglBaseContext(),null);
        remoteRenderer.setZOrderMediaOverlay(true);
        EditText msgText=findViewById(R.id.iloeMsg);
        // Without the message field, onCreate returns before initCall and before any button gets
        // its listener.
        if(msgText==null)
            return;
        msgText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES|InputType.TYPE_TEXT_VARIATION_FILTER|
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Shows the send control only while the field has text; the visible flag skips redundant
        // calls while typing, and clearing the field always hides it.
        msgText.addTextChangedListener(new TextWatcher() {
            final RelativeLayout sendView=findViewById(R.id.iloeSend);
            boolean visible=false;
            @Override
            public void onTextChanged(CharSequence s,int start,int before,int count){
                if(s.length()==0){
                    visible=false;
                    sendView.setVisibility(View.INVISIBLE);
                }else if(!visible){
                    visible=true;
                    sendView.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s,int start,int count,
                                          int after){}
            @Override
            public void afterTextChanged(Editable s){}
        });
        initCall();
        View view=findViewById(R.id.preMessageLayout);
        view.setOnClickListener(clickListener);
        int btnId=R.id.fastContent;
        view=findViewById(btnId);
        view.setOnClickListener(clickListener);
        btnId=R.id.btn_mute;
        view=findViewById(btnId);
        view.setOnClickListener(clickListener);
        btnId=R.id.btn_volume;
        view=findViewById(btnId);
        view.setOnClickListener(clickListener);
        btnId=R.id.btn_bye;
        view=findViewById(btnId);
        view.setOnClickListener(clickListener);
        btnId=R.id.ic_expand;
        view=findViewById(btnId);
        view.setOnClickListener(clickListener);
        btnId=R.id.iloeSend;
        view=findViewById(btnId);
        view.setOnClickListener(clickListener);
    }
    @Override
    protected void onDestroy(){
        // Sends the bye code but does not call finish; after onPause has already shut down, the
        // guard makes this a no-op.
        shutdown(true,false);
        super.onDestroy();
    }
    /**
     * Order matters: the connection is closed and the renderer released before the EGL base they
     * share. sendCode first sends the "l"=1, "s"=6 query, and notify calls finish last.
     */
    final void shutdown(boolean sendCode,boolean notify){
        if(finishing)
            return;
        finishing=true;
        if(sendCode){
            String bye=ChatHelper.buildQuery(new String[]{"l","s"},
                    new String[]{"1","6"});
            ChatHelper.send(bye);
        }
        if(rtcClient!=null){
            rtcClient.close();
            rtcClient=null;
        }
        if(remoteRenderer!=null){
            remoteRenderer.release();
            remoteRenderer=null;
        }
        eglBase.release();
        hideKeyboard();
        if(notify)
            finish();
    }
    final void updateRemoteView(){
        runOnUiThread(new VideoViewRefresher(this));
    }
    @Override
    protected void onPause(){
        super.onPause();
        // Leaving the foreground ends the session, with RESULT_CANCELED, the bye code and finish.
        setResult(RESULT_CANCELED);
        shutdown(true,true);
    }
    /**
     * Traced from the start state: the first call hides the header and message bar and goes full
     * screen, the second shows the expand icon, the third hides it again. After that the icon
     * keeps alternating, because nothing here sets headerVisible back to true.
     */
    final void toggleHeader(){
        if(remoteReady){
            if(finishing)
                return;
            if(expandIconShown){
                expandIconShown=false;
                View vw=findViewById(R.id.ic_expand);
                if(vw!=null)
                    vw.setVisibility(View.GONE);
                return;
            }
            if(headerVisible){
                expandIconShown=false;
                headerVisible=false;
                hideKeyboard();
                // Swapping FORCE_NOT_FULLSCREEN for FULLSCREEN hides the status bar.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                View view=findViewById(R.id.headerPanel);
                if(view!=null)
                    view.setVisibility(View.GONE);
                view=findViewById(R.id.messageLayout);
                if(view!=null)
                    view.setVisibility(View.GONE);
            }else{
                expandIconShown=true;
                View vw=findViewById(R.id.ic_expand);
                if(vw!=null)
                    vw.setVisibility(View.VISIBLE);
            }
        }
    }
}
