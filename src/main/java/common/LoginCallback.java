package common;

/** Answer to a Facebook login: the token, "400" on cancel or a JSON error with code "401". */
public interface LoginCallback {
    void onResult(String result);
}
