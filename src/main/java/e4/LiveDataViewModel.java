/*
 * ViewModel holding one observable WebViewEvent stream that survives configuration changes.
 */
package e4;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public final class LiveDataViewModel extends ViewModel {
    public final MutableLiveData<app.bridge2.WebViewEvent> liveData = new MutableLiveData<>();
}
