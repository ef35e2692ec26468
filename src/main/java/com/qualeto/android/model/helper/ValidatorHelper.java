package com.qualeto.android.model.helper;

import com.qualeto.android.commons.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Checks the login and registration fields on the device before anything is sent. Errors are
 * string resource ids, kept in the order the fields were validated.
 */
public class ValidatorHelper {
    private static final Pattern EMAIL_PATTERN =
        Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}$");
    /** Chinese characters, letters, digits, '_' and '-'; it may not start with '_'. */
    private static final Pattern SCREEN_NAME_PATTERN =
        Pattern.compile("^[\\p{IsHan}A-Za-z0-9-][\\p{IsHan}A-Za-z0-9_-]*$");
    /**
     * Bounds are inclusive and the password is not trimmed, so spaces count toward its length.
     */
    public static final int PASSWORD_MIN_LENGTH = 6;
    public static final int PASSWORD_MAX_LENGTH = 16;
    /**
     * Inclusive bounds on the untrimmed length: "ab" passes, "a" fails and 15 characters fail.
     */
    public static final int SCREEN_NAME_MIN_LENGTH = 2;
    public static final int SCREEN_NAME_MAX_LENGTH = 14;

    /**
     * Checks one value and returns the string resource id of the error, or 0 when it is valid.
     */
    public interface Validator {
        int validate(String value);
    }

    public static final Validator EMAIL_VALIDATOR = new Validator() {
        @Override
        public int validate(String value) {
            if (value == null || value.trim().length() == 0) {
                return R.string.validation_email_empty;
            }
            // The address is trimmed before matching, so surrounding spaces are accepted.
            return EMAIL_PATTERN.matcher(value.trim()).matches() ? 0
                : R.string.validation_email_invalid;
        }
    };

    public static final Validator PASSWORD_VALIDATOR = new Validator() {
        @Override
        public int validate(String value) {
            // Unlike email and screen name, a password of only spaces is not empty; it is judged
            // by length alone.
            if (value == null || value.length() == 0) {
                return R.string.validation_password_empty;
            }
            return value.length() < PASSWORD_MIN_LENGTH || value.length() > PASSWORD_MAX_LENGTH
                ? R.string.validation_password_length : 0;
        }
    };

    public static final Validator SCREEN_NAME_VALIDATOR = new Validator() {
        @Override
        public int validate(String value) {
            if (value == null || value.trim().length() == 0) {
                return R.string.validation_screen_name_empty;
            }
            // Length is measured before trimming, so surrounding spaces count here and then fail
            // the pattern.
            if (value.length() < SCREEN_NAME_MIN_LENGTH || value.length() > SCREEN_NAME_MAX_LENGTH) {
                return R.string.validation_screen_name_length;
            }
            // The first character may not be '_': "_ab" fails, "a_b" passes.
            return SCREEN_NAME_PATTERN.matcher(value).matches() ? 0
                : R.string.validation_screen_name_invalid;
        }
    };

    /**
     * Every failed check is kept in call order; nothing clears the list, so each form needs a new
     * helper.
     */
    private final List<Integer> errors = new ArrayList<Integer>();

    /**
     * Runs the validator and records its error, if any. Returns this helper so checks chain.
     */
    public ValidatorHelper validate(Validator validator, String value) {
        // Zero means valid, so a validator cannot report an error whose resource id is 0.
        int error = validator.validate(value);
        if (error != 0) {
            errors.add(error);
        }
        return this;
    }

    public boolean hasError() {
        return !errors.isEmpty();
    }

    /**
     * The string resource id of the first error found, or 0 when there is none.
     */
    public int getFirstError() {
        // The first error comes from the earliest failed validate call, so chain the fields in
        // on-screen order.
        return errors.isEmpty() ? 0 : errors.get(0);
    }
}
