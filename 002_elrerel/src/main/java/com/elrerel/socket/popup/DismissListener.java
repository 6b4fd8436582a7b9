/*
 * Click listener that dismisses its connection popup when the clicked view is tapped.
 */
package com.elrerel.socket.popup;

import android.view.View;

class DismissListener implements View.OnClickListener
{
    DismissListener(ConnectionCallback _popup)
    {
        popup = _popup;
    }
    
    final ConnectionCallback popup;
    
    @Override
    public void onClick(View v)
    {
        popup.dismiss();
    }
}
