package cn.m4399.iab.billing;

/**
 * Provide the listeners that are the callbacks for the in-app billing
 * operations.
 */
public abstract class IabCallbacks {
    public interface SetupListener {
        /**
         * Called to notify that setup is complete.
         * 
         * @param result The result of the setup process.
         */
        void onSetupFinished(IabResult result);
    }
    
    public interface PurchaseListener {
        /**
         * Called to notify that an in-app purchase finished.
         * 
         * @param result The result of the purchase.
         */
        public void onPurchaseFinished(IabResult result);
    }
    
    public interface InstallListener {
        /**
         * Called to notify that the installation of security payment finished.
         * 
         * @param result The result of installation.
         */
        void onInstallFinished(IabResult result);
    }
}
