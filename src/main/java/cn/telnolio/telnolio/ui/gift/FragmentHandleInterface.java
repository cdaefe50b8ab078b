/*
 * Callback a host activity implements so each BaseFragment can register itself when it starts.
 */
package cn.telnolio.telnolio.ui.gift;

public interface FragmentHandleInterface{
    
    void setSelectedFragment(BaseFragment selectedFragment);
}
