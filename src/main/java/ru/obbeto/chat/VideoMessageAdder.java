/*
 * Adds a video message bubble to the chat list. Every bubble gets a thumbnail and a VideoTag
 * holding paths, direction and caption. Outgoing videos show a spinning progress bar, and the
 * recorded video and thumbnail are encrypted into new media files under fresh ids. An upload then
 * starts whose callback gets the bar, both encrypted and both source paths, and the boom label.
 * Incoming videos start a once-per-second timer task over the thumbnail, and the bubble is
 * appended with kind 3.
 */
package ru.obbeto.chat;

import android.graphics.PorterDuff;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

final class VideoMessageAdder implements Runnable {
    private final boolean incoming;
    private final String thumbPath;
    private final String mediaPath;
    private final String caption;
    private final iloeApp app;
    @Override
    public void run(){
        final iloeApp app=this.app;
        final boolean incoming=this.incoming;
        String videoPath=this.mediaPath;
        String thumbPath=this.thumbPath;
        final String secret=this.caption;
        app.maybeShowHint(incoming);
        LinearLayout vl=app.findViewById(R.id.chatcontent);
        if(vl==null)
            return;
        int itemId=incoming?R.layout.msgvideoyour:R.layout.msgvideomy;
        View msg=app.getLayoutInflater().inflate(itemId,vl,false);
        ImageView imageView=msg.findViewById(R.id.imageT);
        TextView boom=msg.findViewById(R.id.boom);
        LinearLayout tl=msg.findViewById(R.id.iloeVideo);
        // Built before the outgoing branch reassigns the paths, so the tag keeps the constructor's
        // video and thumbnail locations, not the encrypted copies.
        tl.setTag(app.new VideoTag(videoPath,thumbPath,incoming,
                secret));
        // Uses the original thumbnail path for the same reason.
        app.loadScaledImage(thumbPath,imageView);
        if(!incoming){
            app.setWaitState(9);
            final RelativeLayout rl=msg.findViewById(R.id.progress);
            View progressBox=app.getLayoutInflater().inflate(R.layout.iloeprogress,
                    rl,false);
            rl.addView(progressBox);
            ProgressBar pb=progressBox.findViewById(R.id.progressBar);
            // SRC_IN keeps the drawable's shape but paints it entirely in the theme colour.
            pb.getProgressDrawable().setColorFilter(app.themeColor,
                    PorterDuff.Mode.SRC_IN);
            // Spins counter-clockwise (360→0) around its centre, one turn per 2 s, forever.
            RotateAnimation anim=new RotateAnimation(360,0,
                    RotateAnimation.RELATIVE_TO_SELF,0.5f,
                    RotateAnimation.RELATIVE_TO_SELF,0.5f);
            anim.setRepeatCount(Animation.INFINITE);
            anim.setDuration(2000);
            pb.startAnimation(anim);
            // Video and thumbnail get separate ids; each is used to encrypt its own file and is
            // sent as "v" and "u" respectively.
            String msgId=ChatHelper.newId();
            String thumbId=ChatHelper.newId();
            // Each encrypted copy gets its own file, and the local path variables now point at
            // these copies, which are what gets uploaded.
            File vf=app.mediaFileFor(4);
            File uf=app.mediaFileFor(4);
            videoPath=vf.getAbsolutePath();
            thumbPath=uf.getAbsolutePath();
            // Sources come from app.videoFile and app.thumbFile rather than the constructor paths,
            // so both must be set before this runs.
            String videoSource=app.videoFile.getAbsolutePath();
            String thumbSource=app.thumbFile.getAbsolutePath();
            ChatHelper.encryptFile(ChatHelper.getSessionKey(),msgId,
                    videoSource,
                    videoPath);
            ChatHelper.encryptFile(ChatHelper.getSessionKey(),thumbId,
                    thumbSource,
                    thumbPath);
            HashMap<String,String> params=new HashMap<>();
            params.put("i",ChatHelper.getUserId());
            params.put("v",msgId);
            params.put("u",thumbId);
            // Type "2" marks a video upload with a thumbnail attached as "e"; photos send "1" with
            // a single file.
            params.put("t","2");
            params.put("x",ChatHelper.getToken());
            HashMap<String,String> files=new HashMap<>();
            files.put("f",videoPath);
            files.put("e",thumbPath);
            String url=String.format(ChatHelper.getValue(4),
                    ChatHelper.getValue(5),
                    ChatHelper.getValue(13));
            // Replaces any earlier transfer reference on the app; the callback receives the
            // encrypted and source paths, presumably to clean up or show them once the upload
            // ends.
            app.transferTask=new TransferListener(url,params,
                    files,new VideoUploadCallback(app,pb,videoPath,thumbPath,
                    videoSource,thumbSource,boom));
            app.transferTask.execute();
        }else{
            List<String> fileList=new ArrayList<>();
            fileList.add(thumbPath);
            // Registered in app.timerTasks and run on its own Timer at once, then every 1000 ms;
            // kind 2 marks a video thumbnail.
            iloeApp.ViewTimerTask ttask=app.new ViewTimerTask(boom,fileList,2);
            app.timerTasks.add(ttask);
            new Timer().schedule(ttask,0,1000);
        }
        app.appendChatMessage(msg,vl,incoming,3);
    }
    VideoMessageAdder(iloeApp app,boolean add,String videoPath,
                             String thumbPath,String secret){
        this.app=app;
        this.incoming=add;
        this.mediaPath=videoPath;
        this.thumbPath=thumbPath;
        this.caption=secret;
    }
}
