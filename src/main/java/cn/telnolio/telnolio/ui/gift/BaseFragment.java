/*
 * Abstract fragment base that requires its host activity to implement FragmentHandleInterface,
 * reports itself to that activity as the selected fragment each time it starts, and consumes every
 * touch on its root view. Subclasses must implement onBackPressed.
 */
package cn.telnolio.telnolio.ui.gift;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

public abstract class BaseFragment extends Fragment implements View.OnTouchListener {

  private FragmentHandleInterface mFragmentHandleInterface;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if(!(getActivity() instanceof FragmentHandleInterface))
      throw new ClassCastException("Current Activity must implement FragmentHandleInterface");

    mFragmentHandleInterface = (FragmentHandleInterface)getActivity();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    view.setOnTouchListener(this);
  }

  @Override
  public void onStart() {
    super.onStart();

    mFragmentHandleInterface.setSelectedFragment(this);
  }

  public abstract boolean onBackPressed();

  @Override
  public boolean onTouch(View view, MotionEvent event) {
    // Returning true consumes the event, so touches on this fragment's root view do not pass
    // through to views beneath it.
    return true;
  }
}
