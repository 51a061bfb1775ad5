/*
 * Screen that toggles between a discount card view and an instructions view, and forwards resume
 * and pause to a TabManager. The info button flips a flag, and updateUI then shows one pair of
 * views and hides the other.
 */
package com.fentavik.grocery.deals;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.fentavik.grocery.lib.R;
import com.fentavik.grocery.ui.TabManager;
import com.fentavik.grocery.ui.UIHelper;

public class DealHonestDiscountsActivity extends Activity 
{
    /**
     * Static, so the chosen view persists across instances of this activity within the process.
     */
    protected static boolean _isInfo = false;
    protected TabManager _tabManager;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.deal_honestdiscount_activity);
        _tabManager = new TabManager(this);
        updateUI();
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        _tabManager.onResume();
    }

    @Override
    protected void onPause()
    {
        _tabManager.onPause();
        super.onPause();
    }

    public void onInfoClick(View view)
    {
        _isInfo = !_isInfo;
        updateUI();
    }

    /**
     * The card stripe and contents show when _isInfo is false; the info stripe and instructions
     * show when it is true.
     */
    private void updateUI()
    {
        UIHelper.showView(this, R.id.HonsetDiscountsCardStripe, !_isInfo);
        UIHelper.showView(this, R.id.CardContentsWrapper, !_isInfo);

        UIHelper.showView(this, R.id.HonsetDiscountsInfoStripe, _isInfo);
        UIHelper.showView(this, R.id.InstructionsWrapper, _isInfo);
    }


}
