package net.ralleria.roularta.rmgmagazine.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class JWTUtils {
    /** The payload of a JSON Web Token, as JSON text. */
    public static String decoded(String jwt) throws Exception {
        String[] parts = jwt.split("\\.");
        return new String(Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), StandardCharsets.UTF_8);
    }
}
