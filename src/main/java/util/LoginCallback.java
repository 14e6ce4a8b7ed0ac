package util;

/** Answer to a permission request of the game script: "1" on success, "0" on failure. */
public interface LoginCallback {
    void onSuccess(String result);

    void onFail(String result);
}
