package com.evtero.listas.kan;

import org.jasypt.exceptions.EncryptionOperationNotPossibleException;
import org.jasypt.util.text.BasicTextEncryptor;

/**
 * Checks that a purchase carries the payload the app sent with its purchase request.
 */
public class KanKeeper {
    private static final String KAN_PAYLOAD = "kanload";

    /** True only when the purchase's developer payload decrypts with kanator to the sent payload. */
    public static boolean verifyKan(Purchase purchase, BasicTextEncryptor kanator) {
        if (purchase == null || purchase.getDeveloperPayload() == null) return false;
        try {
            return KAN_PAYLOAD.equals(kanator.decrypt(purchase.getDeveloperPayload()));
        } catch (EncryptionOperationNotPossibleException e) {
            return false;
        }
    }
}
