/*
 * Completion listener for a void Play services Task that keeps the response activity it was built
 * with. Its onComplete takes no action on the finished task.
 */
package com.welbetec.gaeagame.login.authorization.googleplus;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

class GaeaGameGoogleAuthCompleteListener implements OnCompleteListener<Void> {
    final GaeaGameGoogleAuthReciveResponseActivity activity;

    GaeaGameGoogleAuthCompleteListener(GaeaGameGoogleAuthReciveResponseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete(@NonNull Task<Void> task) {
    }
}
