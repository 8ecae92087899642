/*
 * Turns a message into a Twitter share dialog. msg.obj holds the authorization URL, and msg.what
 * picks the kind: 1 for pictures, 2 for text and 3 for video. The share content comes from
 * GaeaGameTwitterShare's static fields, with null for the parts a kind does not use. The context
 * must be an Activity because it is cast to one. Any other what value is ignored.
 */
package com.welbetec.gaeagame.share.twitter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

/**
 * 功能：Twitter分享handler
 */
final class GaeaGameTwitterShareHandler extends Handler {
    final Context context;
    GaeaGameTwitterShareHandler(Context context){
        this.context=context;
    }
    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Each case builds and shows the dialog through runOnUiThread, so the message may be
        // handled on any looper. The static share fields are read when the runnable runs, not when
        // the message is sent.
        switch (msg.what){
            case 1:
                final String twitter_url1 = (String) msg.obj; //传递的Twitter授权url地址
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    GaeaGameTwitterHttpShareObject tsp= new GaeaGameTwitterHttpShareObject((Activity)context,twitter_url1,GaeaGameTwitterShare.shareText,GaeaGameTwitterShare.sharePics,null,1);
                    tsp.show();
                    }
                });
                break;
            case 2:
                final String twitter_url2 = (String) msg.obj; //传递的Twitter授权url地址
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        GaeaGameTwitterHttpShareObject tsp= new GaeaGameTwitterHttpShareObject((Activity)context,twitter_url2,GaeaGameTwitterShare.shareText,null,null,2);
                        tsp.show();
                    }
                });
                break;
            case 3:
                final String twitter_url3 = (String) msg.obj; //传递的Twitter授权url地址
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        GaeaGameTwitterHttpShareObject tsp= new GaeaGameTwitterHttpShareObject((Activity)context,twitter_url3,GaeaGameTwitterShare.shareText,null,GaeaGameTwitterShare.shareVideo,3);
                        tsp.show();
                    }
                });
                break;
        }
    }
}
