package app.core.api.forum;

/**
 * A forum call's outcome: whether it succeeded, the server's message and what it returned.
 */
public class ApiResult<T> {
    public boolean success;
    public String message;
    public T data;

    public ApiResult(boolean success, String message, T data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }
}
