/*
 * Adds a photo message bubble to the chat list. Incoming photos are shown from the given path and
 * get a timer task that runs every second over that file, registered in app.timerTasks. Outgoing
 * photos are encrypted from app.photoFile into a new media file and uploaded with type "1".
 * PhotoUploadCallback receives both paths and the boom label. Either way the bubble is appended
 * with kind 2.
 */
package ru.obbeto.chat;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

final class PhotoMessageAdder implements Runnable {
    private final boolean incoming;
    private final String mediaPath;
    private final iloeApp app;
    @Override
    public void run(){
        final iloeApp app=this.app;
        final boolean incoming=this.incoming;
        String path=this.mediaPath;
        app.maybeShowHint(incoming);
        LinearLayout vl=app.findViewById(R.id.chatcontent);
        if(vl==null)
            return;
        int itemId=incoming?R.layout.msgphotoyour:R.layout.msgphotomy;
        View msg=app.getLayoutInflater().inflate(itemId,vl,false);
        ImageView imageView=msg.findViewById(R.id.imageT);
        TextView boom=msg.findViewById(R.id.boom);
        if(incoming){
            app.loadScaledImage(path,imageView);
            List<String> fileList=new ArrayList<>();
            fileList.add(path);
            iloeApp.ViewTimerTask ttask=app.new ViewTimerTask(boom,fileList,1);
            app.timerTasks.add(ttask);
            // The task starts immediately and repeats every 1000 ms on its own Timer; kind 1 marks
            // it as a photo, while videos use 2.
            new Timer().schedule(ttask,0,1000);
        }else{
            // The preview comes from the constructor path, which is then replaced by the encrypted
            // copy's path.
            app.loadScaledImage(path,imageView);
            app.setWaitState(9);
            String imageId=ChatHelper.newId();
            File f=app.mediaFileFor(4);
            // The encryption source is app.photoFile, not the constructor path, so that file must
            // hold the captured photo before this runs.
            String imagePath=app.photoFile.getAbsolutePath();
            path=f.getAbsolutePath();
            // The same id is used to encrypt the file and is sent as "v", tying the upload to that
            // key material.
            ChatHelper.encryptFile(ChatHelper.getSessionKey(),imageId,imagePath,path);
            HashMap<String,String> params=new HashMap<>();
            params.put("i",ChatHelper.getUserId());
            params.put("v",imageId);
            params.put("t","1");
            params.put("x",ChatHelper.getToken());
            HashMap<String,String> files=new HashMap<>();
            files.put("f",path);
            String url=String.format(ChatHelper.getValue(4),
                    ChatHelper.getValue(5),
                    ChatHelper.getValue(13));
            // Stored on the app, replacing any earlier transfer reference, and started straight
            // away.
            app.transferTask=new TransferListener(url,params,files,
                    new PhotoUploadCallback(app,path,imagePath,boom));
            app.transferTask.execute();
        }
        app.appendChatMessage(msg,vl,incoming,2);
    }
    PhotoMessageAdder(iloeApp app,boolean add,String path){
        this.app=app;
        this.incoming=add;
        this.mediaPath=path;
    }
}
