package com.elmetra.qws.fragment.base;

/**
 * Defers loadData until the fragment is both prepared and visible to the user.
 */
public abstract class LazyFragment extends BaseFragment{

    protected boolean initialized;
    protected boolean userVisible;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            userVisible = true;
            onBecomeVisible();
        }else{
            userVisible = false;
            onBecomeInvisible();
        }
    }

    /**
     * The visibility hint may arrive before or after this call, so both paths go through
     * loadIfReady.
     */
    public void prepareLazyLoad(){
        initialized = true;
        loadIfReady();
    }

    protected void onBecomeVisible() {
        loadIfReady();
    }

    protected void onBecomeInvisible(){

    }

    // Loads data only once the fragment is prepared and visible
    private void loadIfReady() {
        // initialized is never reset, so loadData runs again on each later visible hint.
        if (!initialized || !userVisible)
            return;
        loadData();
    }

    protected abstract void loadData();

    public boolean isUserVisible() {
        return userVisible;
    }
}
