/*
 * Describes an error page by a message key suffix, header and description keys, positional
 * parameters and a follow-up action. toParams flattens the suffix, parameters and action into
 * name-value pairs, and fromParams reads the same names back into an instance, letting the action
 * read its own extra pairs from the same list. The header key, description key and custom-header
 * flag are not part of those pairs, so a model rebuilt by fromParams keeps its own values for
 * them. Builder supplies the defaults and creates both ad-hoc models and the predefined constants.
 */
package com.avast.web.model;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ErrorModel {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String TOKEN_KEY = "error";
    private static final String TOKEN_PARAMS = "p";
    private static final String TOKEN_ACTION = "action";
    private static final String TOKEN_LINK_TARGET = "target";
    private static final String TOKEN_LINK_DESCRIPTION_KEY = "ldk";

    /**
     * These defaults match Builder's, so a model made by the no-argument constructor and filled by
     * fromParams starts from the same values.
     */
    private String errorKeySuffix = "default";
    private boolean useCustomHeaderDesc = false;
    private String errorHeaderKey = "frontend.exception.header.default";
    private String errorDescKey = "frontend.exception.desc.default";
    private String[] params = new String[0];
    private Action action = new HomeAction();

    // Predefined models
    public static ErrorModel DEFAULT = new Builder().setErrorDescKey("default").createErrorModel();
    /**
     * Each of these constants changes only the suffix and keeps every other builder default.
     */
    public static ErrorModel ACCESS_DENIED = new Builder().setErrorKeySuffix("access_denied").createErrorModel();
    public static ErrorModel INVALID_TOKEN = new Builder().setErrorKeySuffix("invalid_token").createErrorModel();
    public static ErrorModel EMAIL_ALREADY_USED = new Builder().setErrorKeySuffix("email_already_used").createErrorModel();
    public static ErrorModel SOCIAL_CANNOT_JOIN_AUTOMATICALLY = new Builder().setErrorKeySuffix("duplicate_fb").createErrorModel();

    public ErrorModel() {
    }

    protected ErrorModel(String errorKeySuffix, boolean useCustomHeaderDesc, String errorHeaderKey,
                         String errorDescKey, String[] params, Action action) {
        this.errorKeySuffix = errorKeySuffix;
        this.useCustomHeaderDesc = useCustomHeaderDesc;
        this.errorHeaderKey = errorHeaderKey;
        this.errorDescKey = errorDescKey;
        // The array reference is stored as given, so the caller and this model share it.
        this.params = params;
        this.action = action;
    }

    public Action getAction() {
        return action;
    }

    public String[] getParams() {
        return params;
    }

    public String getErrorKeySuffix() {
        return errorKeySuffix;
    }

    public boolean isUseCustomHeaderDesc() {
        return useCustomHeaderDesc;
    }

    public String getErrorHeaderKey() {
        return errorHeaderKey;
    }

    public String getErrorDescKey() {
        return errorDescKey;
    }

    public void toParams(List<NameValuePair> nameValuePairs) {
        // Example: suffix "access_denied", params {"a", "b"} and a HomeAction give
        // error=access_denied, p0=a, p1=b, action=home; a LinkAction would add target and ldk
        // pairs.
        nameValuePairs.add(new BasicNameValuePair(TOKEN_KEY, errorKeySuffix));
        for (int i = 0; i < params.length; i++) {
            String param = params[i];
            nameValuePairs.add(new BasicNameValuePair(TOKEN_PARAMS + i, param));
        }
        nameValuePairs.add(new BasicNameValuePair(TOKEN_ACTION, action.getCode().getKey()));
        action.toParams(nameValuePairs);
    }

    public void fromParams(List<NameValuePair> nameValuePairs) {
        // Throws IllegalStateException if any name occurs twice in the list.
        Map<String, String> index = createIndex(nameValuePairs);
        if (index.containsKey(TOKEN_KEY)) {
            this.errorKeySuffix = index.get(TOKEN_KEY);
        }
        List<String> tmpParams = Lists.newLinkedList();
        // Reads p0, p1, ... and stops at the first missing index, so pairs p0 and p2 keep only p0.
        // The params are always replaced, by an empty array when p0 is absent.
        for (int i = 0; ; i++) {
            String paramKey = TOKEN_PARAMS + i;
            if (!index.containsKey(paramKey)) {
                break;
            } else {
                tmpParams.add(index.get(paramKey));
            }
        }
        this.params = tmpParams.toArray(new String[tmpParams.size()]);

        Action tmpAction = null;
        ActionCode actionCode = null;
        if (index.containsKey(TOKEN_ACTION)) {
            // An unknown action key yields null, which leaves the current action in place.
            actionCode = ActionCode.fromKey(index.get(TOKEN_ACTION));
            if (actionCode != null) {
                switch (actionCode) {
                    case HOME:
                        tmpAction = new HomeAction();
                        break;
                    case CLOSE:
                        tmpAction = new CloseAction();
                        break;
                    case LINK:
                        tmpAction = new LinkAction();
                        break;
                    default:
                        // Not reached for the three current codes; a new ActionCode without a case
                        // here ends up in this exception.
                        throw new UnsupportedOperationException(String.format("Unsupported value of action code (%s).", actionCode));
                }
            }
        }
        // replace if necessary
        if (tmpAction != null) {
            // The whole pair list goes to the new action, so a LinkAction picks its target and ldk
            // from the same pairs as the error itself.
            tmpAction.fromParams(nameValuePairs);
            this.action = tmpAction;
        }
    }

    public enum ActionCode {

        HOME("home"),
        CLOSE("close"),
        LINK("link");

        /**
         * Maps each key string to its constant; uniqueIndex throws IllegalArgumentException during
         * class initialisation if two constants ever share a key.
         */
        private static Map<String, ActionCode> keyIndex = Maps.uniqueIndex(ImmutableList.copyOf(values()),
                new Function<ActionCode, String>() {
                    @Override
                    public String apply(@Nullable ActionCode input) {
                        return input.getKey();
                    }
                });

        /**
         * Returns null for any key that names no constant.
         */
        public static ActionCode fromKey(String key) {
            if (!keyIndex.containsKey(key)) {
                return null;
            } else {
                return keyIndex.get(key);
            }
        }

        private String key;

        ActionCode(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * Base for the follow-up action; the no-op defaults fit actions that carry no data beyond
     * their code.
     */
    public abstract static class Action {

        public abstract ActionCode getCode();

        public void toParams(List<NameValuePair> nameValuePairs) {
            // no-op
        }

        public void fromParams(List<NameValuePair> nameValuePairs) {
            // no-op
        }

    }

    public static class CloseAction extends Action {

        @Override
        public ActionCode getCode() {
            return ActionCode.CLOSE;
        }
    }

    public static class HomeAction extends Action {

        @Override
        public ActionCode getCode() {
            return ActionCode.HOME;
        }
    }

    /**
     * Carries a URL and a description key, written as the target and ldk pairs.
     */
    public static class LinkAction extends Action {

        private String url;
        private String descriptionKey;

        @Override
        public ActionCode getCode() {
            return ActionCode.LINK;
        }

        public LinkAction() {
        }

        public LinkAction(String url, String descriptionKey) {
            this.url = url;
            this.descriptionKey = descriptionKey;
        }

        public String getUrl() {
            return url;
        }

        public String getDescriptionKey() {
            return descriptionKey;
        }

        @Override
        public void fromParams(List<NameValuePair> nameValuePairs) {
            // Each field is overwritten only when its pair is present; a missing pair keeps the
            // current value.
            Map<String, String> index = createIndex(nameValuePairs);
            if (index.containsKey(TOKEN_LINK_TARGET)) {
                this.url = index.get(TOKEN_LINK_TARGET);
            }
            if (index.containsKey(TOKEN_LINK_DESCRIPTION_KEY)) {
                this.descriptionKey = index.get(TOKEN_LINK_DESCRIPTION_KEY);
            }
        }

        @Override
        public void toParams(List<NameValuePair> nameValuePairs) {
            // Both pairs are written even when a field is null, and fromParams then reads that
            // null back.
            nameValuePairs.add(new BasicNameValuePair(TOKEN_LINK_TARGET, url));
            nameValuePairs.add(new BasicNameValuePair(TOKEN_LINK_DESCRIPTION_KEY, descriptionKey));
        }

    }

    /**
     * Builds a name-to-value map in list order. Error pairs and action pairs share one namespace,
     * so a duplicate name anywhere in the list fails for both readers.
     */
    private static Map<String, String> createIndex(List<NameValuePair> nameValuePairs) {
        Map<String, String> index = Maps.newHashMap();
        for (NameValuePair nvp : nameValuePairs) {
            if (index.containsKey(nvp.getName())) {
                throw new IllegalStateException("Multiple occurrence of single key not supported!");
            }
            index.put(nvp.getName(), nvp.getValue());
        }
        return index;
    }

    /**
     * Collects values for the protected constructor; setParams and setAction store the references
     * passed in.
     */
    public static class Builder {

        private String errorKeySuffix = "default";
        private boolean useCustomHeaderDesc = false;
        private String errorHeaderKey = "frontend.exception.header.default";
        private String errorDescKey = "frontend.exception.desc.default";
        private String[] params = new String[0];
        private Action action = new HomeAction();

        public Builder setErrorKeySuffix(String errorKeySuffix) {
            this.errorKeySuffix = errorKeySuffix;
            return this;
        }

        public Builder setUseCustomHeaderDesc(boolean useCustomHeaderDesc) {
            this.useCustomHeaderDesc = useCustomHeaderDesc;
            return this;
        }

        public Builder setErrorHeaderKey(String errorHeaderKey) {
            this.errorHeaderKey = errorHeaderKey;
            return this;
        }

        public Builder setErrorDescKey(String errorDescKey) {
            this.errorDescKey = errorDescKey;
            return this;
        }

        public Builder setParams(String[] params) {
            this.params = params;
            return this;
        }

        public Builder setAction(Action action) {
            this.action = action;
            return this;
        }

        public ErrorModel createErrorModel() {
            return new ErrorModel(errorKeySuffix, useCustomHeaderDesc, errorHeaderKey, errorDescKey, params, action);
        }

    }

}
