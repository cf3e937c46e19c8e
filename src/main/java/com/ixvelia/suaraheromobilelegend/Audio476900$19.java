package com.ixvelia.suaraheromobilelegend;

import android.widget.Toast;

final class Audio476900$19 implements Runnable {


  Audio476900$19(Audio476900 this$0) {

this.this$0 = this$0;
}

final Audio476900 this$0;

@Override
public final void run() {

this$0.removeDialog(3);

// Dialog 3 is closed and a message is shown; no track info dialog opens.
Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}



}
