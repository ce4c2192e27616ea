/*
 * Swaps the main frame's content for a freshly inflated layout and prepares it according to a
 * numeric screen type. Types 10 and 11 first dismiss dialogs, finish whichever capture or player
 * activity waitState points to, and cancel pending work. Per-type steps then fill in text, an
 * avatar, a key line or a loading animation. Optional flipper setup and a landscape rule adjust
 * the view before it is attached at the very end.
 */
package ru.obbeto.chat;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

final class LayoutSwapper implements Runnable {
    private final boolean collapse;
    private final boolean withFlipper;
    private final String text;
    private final int layoutId;
    private final int type;
    private final iloeApp app;
    LayoutSwapper(iloeApp app,int type,boolean collapse,
                         int layoutId,String text,boolean withFlipper){
        this.app=app;
        this.type=type;
        this.collapse=collapse;
        this.layoutId=layoutId;
        this.text=text;
        this.withFlipper=withFlipper;
    }
    @Override
    public void run() {
        final iloeApp app=this.app;
        int type=this.type;
        boolean collapse=this.collapse;
        int layoutId=this.layoutId;
        String text=this.text;
        boolean withFlipper=this.withFlipper;
        // types 10 and 11 close any activity still waiting for a result
        if((type==10)||
                (type==11)){
            app.dismissDialogs();
            // Only state 6 is reset to 0 here; states 3 and 4 finish their activity but leave
            // waitState as it was, and any other state finishes nothing.
            switch(app.waitState){
                case 6:
                    app.waitState=0;
                    app.finishActivity(iloeApp.VIDEOPLAYER_CALLBACK);
                    break;
                case 3:
                    app.finishActivity(iloeApp.CAPTURE_PHOTO_CALLBACK);
                    break;
                case 4:
                    app.finishActivity(iloeApp.CAPTURE_VIDEO_CALLBACK);
                    break;
            }
            app.cancelPendingWork();
        }
        if(collapse)
            app.hideKeyboard();
        FrameLayout tl=app.findViewById(R.id.main);
        // Without the main frame nothing is replaced and connecting keeps its old value, though
        // the dialog and activity cleanup above has already run.
        if(tl==null)
            return;
        tl.removeAllViews();
        app.connecting=false;
        // Kept detached until the last line of run, so every per-type change is made before the
        // view is shown.
        View vw=app.getLayoutInflater().inflate(layoutId,tl,false);
        switch(type){
            case 2:{
                iloeEdi edi=(iloeEdi)vw.findViewById(R.id.skey);
                if(edi!=null)
                    edi.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS|
                            InputType.TYPE_TEXT_VARIATION_FILTER);
                break;
            }
            case 3:{
                Calendar now=Calendar.getInstance();
                // A fixed locale keeps the day, month and four-digit year output independent of
                // the device language before it is placed into the timeTravel format.
                SimpleDateFormat format=new SimpleDateFormat("dd MM yyyy",Locale.ENGLISH);
                String year=String.format(app.getResources().getString(R.string.timeTravel),
                        format.format(now.getTime()));
                ((TextView)vw.findViewById(R.id.year)).setText(year);
                break;
            }
            case 10:
            case 11:{
                ((TextView)vw.findViewById(R.id.ready)).setText(String.valueOf(text));
                String gender=ChatHelper.getGender()==1?"female":"male";
                // The drawable is looked up by name at runtime, so resources named "female" and
                // "male" must exist; getIdentifier returns 0 when they don't.
                int identifier=app.getResources().getIdentifier(gender,"drawable",app.getPackageName());
                Drawable drawable=ContextCompat.getDrawable(app.appContext,identifier);
                ((TextView)vw.findViewById(R.id.gender)).setBackground(drawable);
                break;
            }
            case 12:{
                String key=String.format(app.getResources().getString(R.string.yourKey),
                        app.secretKey.toLowerCase());
                ((TextView)vw.findViewById(R.id.yourkey)).setText(key);
                // Inflated against tl only for layout parameters; the loader is placed in the load
                // container, and its animation starts even when that container is missing.
                View loader=app.getLayoutInflater().inflate(R.layout.load02,tl,false);
                app.startLoadingAnimation(loader);
                RelativeLayout load=vw.findViewById(R.id.load);
                if(load!=null)
                    load.addView(loader);
                break;
            }
            case 13:{
                RelativeLayout load=vw.findViewById(R.id.load);
                // Here load itself is the inflation parent, which may be null, so the loader can
                // be built and animated without ever being attached.
                View loader=app.getLayoutInflater().inflate(R.layout.load02,load,false);
                app.startLoadingAnimation(loader);
                if(load!=null)
                    load.addView(loader);
                break;
            }
        }
        if(withFlipper){
            ViewFlipper flipper=vw.findViewById(R.id.startFlip);
            if(flipper!=null){
                flipper.setOnTouchListener(new SwipeTouchListener(app));
                ((RadioButton)((RadioGroup)vw.findViewById(R.id.indicate)).getChildAt(0)).setChecked(true);
            }
        }
        if(type==13){
            ViewFlipper flipper=vw.findViewById(R.id.startFlip);
            // The same index drives both the flipper and the indicator, so for type 13 with
            // withFlipper the random choice overrides the first-button check made above.
            int shown=ChatHelper.randomInt(flipper.getChildCount());
            flipper.setDisplayedChild(shown);
            RadioGroup group=vw.findViewById(R.id.indicate);
            if(group!=null){
                RadioButton indicator=(RadioButton)group.getChildAt(shown);
                if(indicator!=null)
                    indicator.setChecked(true);
            }
        }
        // The description block is hidden only when terms are agreed and the screen is in
        // landscape; in portrait it stays as inflated.
        if(app.termsAgreed&&
                app.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE){
            LinearLayout desc=vw.findViewById(R.id.iloeDesc);
            if(desc!=null)
                desc.setVisibility(View.GONE);
        }
        tl.addView(vw);
    }
}
