/*
 * Handles the registration response, which is decoded as an AuthResult. A result code of 0 marks
 * the device as registered and saves the AuthInfo profile fields, so later AuthInfo instances can
 * reload them.
 */
package com.belvalin.om.callback;

import com.belvalin.om.AuthInfo;
import com.belvalin.om.JZAuthException;
import com.belvalin.om.bean.AuthResult;
import com.belvalin.om.util.PrefsStore;

public class RegisterCallback extends ResponseHandler {

    @Override
    @SuppressWarnings("unchecked")
    public Class getResultType() {
        return AuthResult.class;
    }

    @Override
    public String parseResponse(Object r) {
        AuthResult res = (AuthResult) r;
        // Any non-zero result becomes a JZAuthException carrying the server's code and
        // description.
        if (res.getResult() == 0) {
            // These keys must match the ones AuthInfo's constructor reads, including the
            // upper-case QUXIAN_NAME.
            PrefsStore.getInstance().putBoolean("isRegister", true)
                    .putString("client_name", AuthInfo.getInstance().getClientName())
                    .putString("contact", AuthInfo.getInstance().getContact())
                    .putString("contact_information", AuthInfo.getInstance().getContactInformation())
                    .putString("loc", AuthInfo.getInstance().getLoc())
                    .putString("dishi_id", AuthInfo.getInstance().getDishiId())
                    .putString("dishi_name", AuthInfo.getInstance().getDishiName())
                    .putString("quxian_id", AuthInfo.getInstance().getQuxianId())
                    .putString("QUXIAN_NAME", AuthInfo.getInstance().getQuxianName())
                    .putString("jiedao_id", AuthInfo.getInstance().getJiedaoId())
                    .putString("jiedao_name", AuthInfo.getInstance().getJiedaoName())
                    .putString("time", AuthInfo.getInstance().getTime())
                    .apply();
            return res.toString();
        }
        throw new JZAuthException(res.getResult(), res.getDesc());
    }
}
