/*
 * Shows the user's identity as a QR code in a non-cancelable dialog sized from a given width. At
 * construction it reads the stored user id and appends the current time to the minute. It then
 * encrypts that text with AES under a fixed key, Base64-encodes it and draws it as a QR image. If
 * any step throws, an error toast is shown and the dialog closes itself. decryptID reverses
 * encryptID for the same key.
 */
package com.pelmevex.qr4services.cliente.widgets;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidmads.library.qrgenearator.QRGContents;
import androidmads.library.qrgenearator.QRGEncoder;

import com.pelmevex.qr4services.cliente.Model.LocaleHelper;
import com.pelmevex.qr4services.cliente.Model.SharedPreferencesHelper;
import com.pelmevex.qr4services.cliente.Model.SharedPreferencesName;
import com.pelmevex.qr4services.cliente.R;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class IdentificatorQR extends Dialog {

    private ImageButton close;
    private ImageView qr;
    /**
     * generateKey turns these bytes into the AES key, so the byte length sets the key size, which
     * AES requires to be 16, 24 or 32.
     */
    private String key = "AES_KEY_16_BYTES";
    private SharedPreferencesHelper sharedPreferencesHelper;
    private Context context;
    /**
     * Base size in pixels: the window gets 80% of it, the QR view 70%, and the QR bitmap is
     * encoded at the full width.
     */
    private int width;

    public IdentificatorQR(Context context, int width) {
        super(context);
        LocaleHelper.onAttach(context);
        this.context = context;
        this.width = width;
        setContentView(R.layout.dialog_identificador);
        getWindow().getAttributes().gravity = Gravity.CENTER;
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setLayout((int)(width * 0.8), WindowManager.LayoutParams.WRAP_CONTENT);
        setCancelable(false);
        widgets();
        actions();
    }

    private void widgets() {
        close = findViewById(R.id.close_identificator);
        qr = findViewById(R.id.imageView10);
    }

    private void actions() {
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HH:mm");
            // The plain text is the user id, a "+", then the time as yyyyMMdd'T'HH:mm, so the code
            // changes every minute; -1 is used when no id is stored. NO_WRAP keeps the Base64 on
            // one line for the QR payload.
            String idCrypt = Base64.encodeToString(encryptID(getValue(SharedPreferencesName.idUser, -1) + "+" + format.format(new Date()), generateKey(key)), Base64.NO_WRAP);

            QRGEncoder qrgEncoder = new QRGEncoder(
                    idCrypt, null,
                    QRGContents.Type.TEXT,
                    width);
            // white modules on a black background
            qrgEncoder.setColorBlack(Color.WHITE);
            qrgEncoder.setColorWhite(Color.BLACK);
            // the bitmap is set inside our image
            // view using .setimagebitmap method.
            Bitmap bitmap = qrgEncoder.getBitmap();
            // The square QR view takes 70% of width, and equal margins split the rest of the 80%
            // window. For width 1000: view 700, remain 100, margin 50 on each side.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)(width * 0.7), (int)(width * 0.7));
            int remain = (int)(width * 0.8) - (int)(width * 0.7);
            params.setMargins(remain/2, remain/2, remain/2, remain/2);
            qr.setLayoutParams(params);
            qr.setImageBitmap(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, from the crypto or the QR encoding, closes the dialog through the close
            // button's handler.
            Toast.makeText(getContext(), context.getString(R.string.IDR2), Toast.LENGTH_LONG).show();
            close.performClick();
        }
    }

    public Object getValue(String prefName, Object defaultValue){
        // The helper is created on the first read and reused after that.
        if (sharedPreferencesHelper == null) sharedPreferencesHelper = new SharedPreferencesHelper(getContext());
        return sharedPreferencesHelper.getSharedPreference(prefName, defaultValue);
    }

    public SecretKey generateKey(String pass)  {
        // The key bytes come from the platform default charset.
        SecretKey key = new SecretKeySpec(pass.getBytes(), "AES");
        return  key;
    }
    public byte[] encryptID(String data, SecretKey key) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {
        // ECB with PKCS5 padding always yields whole 16-byte blocks: 20 bytes of text become 32,
        // and 16 bytes become 32.
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, key);
        byte[] encodedBytes = c.doFinal(data.getBytes("UTF-8"));
        return encodedBytes;
    }
    /**
     * Inverse of encryptID; with the wrong key or data, doFinal usually throws
     * BadPaddingException.
     */
    public String decryptID(byte[] data, SecretKey key) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, UnsupportedEncodingException {
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, key);
        byte[] decryptedValue = c.doFinal(data);
        return new String(decryptedValue, "UTF-8");
    }
}
