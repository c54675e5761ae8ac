package cn.m4399.recharge.model;

/**
 * Exceptions of the recharging process.
 */
public final class Exceptions {

    private Exceptions() {
    }

    /** A pay fragment can not be created. */
    public static class FragmentException extends Exception {
        private static final long serialVersionUID = 1L;

        public FragmentException(String message) {
            super(message);
        }
    }
}
