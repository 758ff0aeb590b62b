/*
 * Pairs an ErrorModel with a redirect flag, both set only by the constructor and read back through
 * getters.
 */
package com.avast.web.model;

public class ErrorPageModel {

    private ErrorModel errorModel;
    private boolean redirect = false;

    public ErrorPageModel(ErrorModel errorModel, boolean redirect) {
        this.errorModel = errorModel;
        this.redirect = redirect;
    }

    public ErrorModel getErrorModel() {
        return errorModel;
    }

    public boolean isRedirect() {
        return redirect;
    }
}
