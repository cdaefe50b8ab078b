/*
 * Hosts the password reset flow as a stack of fragments and holds the phone number and
 * verification code that its steps store and read through the argument setters and getters. On a
 * fresh start it places the first reset fragment in reset_fragment_container; later steps call
 * switchContent, which hides the current fragment, adds or shows the next one in
 * fragment_container and records the change on the back stack. Back presses go first to the
 * fragment last reported through setSelectedFragment, then pop the back stack, and finish the
 * activity once the stack is empty.
 */
package cn.telnolio.telnolio.ui.mine.user;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.FrameLayout;

import cn.telnolio.telnolio.R;
import cn.telnolio.telnolio.ui.common.base.BaseActivity;
import cn.telnolio.telnolio.ui.gift.BaseFragment;
import cn.telnolio.telnolio.ui.gift.FragmentHandleInterface;

/**
 * 修改或重置密码Activity
 */
public class ResetPasswordActivity extends BaseActivity implements FragmentHandleInterface {
    private FrameLayout mFragmentContainer;

    /**
     * Fragment that gets the first chance to handle back presses; null until a fragment reports
     * itself.
     */
    private BaseFragment mBaseFragment;
    private String mPhoneNumber;                    //手机号码
    private String mIndentifyingCode;               //手机验证码

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mine_user_reset_password_activity);
        mFragmentContainer = (FrameLayout) findViewById(R.id.fragment_container);
        // Only on first creation; after recreation the fragment manager restores the fragment, and
        // adding it again would place a duplicate.
        if (savedInstanceState == null) {
            ResetPasswordFragment resetPasswordFragment = ResetPasswordFragment.newInstance();
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.reset_fragment_container,resetPasswordFragment);
            ft.commit();
        }
    }

    public void setPhoneNumberArgument(String phoneNumber) {
        mPhoneNumber = phoneNumber;
    }

    public String getPhoneNumberArgument() {
        return mPhoneNumber;
    }

    public void setIndentifyingCodeArgument(String indentifyingCode) {
        mIndentifyingCode = indentifyingCode;
    }

    public String getIndentifyingCodeArgument() {
        return mIndentifyingCode;
    }

    public void switchContent(Fragment from,Fragment to) {
        switchContent(from,to,null);
    }

    public void switchContent(Fragment from,Fragment to,Bundle bundle) {

        // fragment_container is made visible here because later steps are added to it, not to the
        // container used in onCreate.
        if(mFragmentContainer.getVisibility() != View.VISIBLE){
            mFragmentContainer.setVisibility(View.VISIBLE);
        }
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if(bundle!=null){
            to.setArguments(bundle);
        }
        // A fragment is added once and afterwards only shown, so returning to a step reuses the
        // same instance with its state.
        if(!to.isAdded()){
            ft.setCustomAnimations(R.anim.push_left_in,
                    R.anim.push_left_out,
                    R.anim.push_right_out,
                    R.anim.push_right_in)
                    .hide(from)
                    .add(R.id.fragment_container, to)
                    .addToBackStack(null)
                    .commit();
        }else{
            ft.setCustomAnimations(R.anim.push_left_in,
                    R.anim.push_left_out,
                    R.anim.push_right_out,
                    R.anim.push_right_in)
                    .hide(from)
                    .show(to)
                    .addToBackStack(null)
                    .commit();
        }
    }

    @Override
    public void setSelectedFragment(BaseFragment baseFragment) {
        this.mBaseFragment = baseFragment;
    }

    @Override
    public void onBackPressed() {
        // A fragment returning true from onBackPressed consumes the press; otherwise each press
        // undoes one switchContent, with the last two animations playing on the pop, and the
        // activity finishes only when the back stack is empty.
        if(mBaseFragment == null || !mBaseFragment.onBackPressed()){
            if(getSupportFragmentManager().getBackStackEntryCount() == 0){
                super.onBackPressed();
                finish();
                activityRightOut();
            }else{
                getSupportFragmentManager().popBackStack();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
