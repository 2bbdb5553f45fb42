package in.fenlarex.app.utilities;

/**
 * Outcome of one S3UploadTask. A null error message means the upload succeeded.
 */
public class S3TaskResult {

    private String errorMessage = null;

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
