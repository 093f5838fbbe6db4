package com.evtero.listas.kan;

import org.jasypt.util.text.BasicTextEncryptor;

/** Test code only: places a purchase in what the billing stand-in answers. */
public final class TestBilling {

    /** A purchase of the premium item whose payload was encrypted from the given text. */
    public static Purchase purchase(String payloadText) {
        BasicTextEncryptor encryptor = new BasicTextEncryptor();
        encryptor.setPassword("YOUR_ENCRYPTOR_PASSWORD");
        return new Purchase("order", "com.evtero.listas", "premium_lists", 0L, 0,
                encryptor.encrypt(payloadText), "token");
    }

    /** Makes later inventory queries hold this purchase; null: unpaid again. */
    public static void place(Purchase purchase) {
        IabHelper.placePurchaseForTest(purchase);
    }
}
