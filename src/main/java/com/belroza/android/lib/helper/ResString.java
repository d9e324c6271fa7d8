/*
 * Holds English and French user-interface strings in two in-memory maps keyed by identifier, with
 * one shared instance created lazily. The constructor fills both maps, and getTrad then picks a
 * map on each call from the language that FlashizApplication reports as forced. getInstance builds
 * the shared object under double-checked locking, but the constructor is public too, and each
 * object built that way fills its own pair of maps. FlashizApplication.getInstance() must return a
 * usable object before the first ResString is built, because getTrad calls methods on the captured
 * reference.
 */
package com.belroza.android.lib.helper;

import java.util.HashMap;

public class ResString {
	/**
	 * Volatile so that a thread passing the unsynchronized null check in getInstance reads a
	 * reference to a fully constructed object, with both maps already filled, rather than a partly
	 * initialized one.
	 */
	private volatile static ResString instance = null;
	/**
	 * English table, used for every forced language other than "fr" and when no language is
	 * forced; filled only by initEn during construction.
	 */
	private HashMap<String, String> wordsEn = new HashMap<String, String>();
	/**
	 * French table, consulted only when the forced language is exactly "fr"; filled only by initFr
	 * during construction.
	 */
	private HashMap<String, String> wordsFr = new HashMap<String, String>();
	/**
	 * Field initializers run before the constructor body, so this reference is captured once per
	 * object. The language itself is read again on every getTrad call, so a change to the forced
	 * language takes effect without rebuilding this object.
	 */
	private FlashizApplication flashizApplication = FlashizApplication.getInstance();
	public ResString() {
		// Both maps were created empty by their initializers just before this line, so the size
		// check always passes on a new object, and both tables are filled on every construction.
		if (wordsEn.size() <= 0) {
			this.initEn();
			this.initFr();
		}
	}

	/**
	 * Returns the text for key in the current language, or null when that language's map has no
	 * such key. There is no fallback to the other language, and no default text. For example, with
	 * the forced language "fr", getTrad("lbSend") returns "Envoyer". With the forced language null
	 * or "en", it returns "Send".
	 */
	public String getTrad(String key) {
		String valueTrad = null;
		// The null test must come first so that equals is never called on a null language. The
		// comparison is exact and case-sensitive, so "FR" or "fr_FR" selects the English map.
		if (flashizApplication.getForceLang()!=null && flashizApplication.getForceLang().equals("fr"))
			valueTrad = wordsFr.get(key);
		else
			valueTrad = wordsEn.get(key);
		// Null here means the key is absent. Callers that pass the result to String.format or to a
		// view must handle that case themselves.
		return valueTrad;
	}

	/**
	 * Double-checked locking: the outer check skips the lock once the instance exists. The inner
	 * check stops a second thread that waited on the lock from replacing the object the first
	 * thread just created.
	 */
	public final static ResString getInstance() {
		// if the instance is null, create a new instance
		if (instance == null) {
			// synchronize the ResString class
			synchronized (ResString.class) {
				// check again as multiple threads
				// can reach the above step
				if (instance == null)
					instance = new ResString();
			}
		}
		// After the first successful call, every caller of this method gets the same object and
		// therefore the same two maps.
		return instance;
	}

	/**
	 * Each put with an existing key would replace the earlier value, so a key repeated here keeps
	 * its last text. The order of insertion does not matter for lookups.
	 */
	private void initFr() {
		wordsFr.put("app_name", "FLASHiZ");
		wordsFr.put("helpCreatePIN", "Choisissez un code PIN pour accéder à l'application");
		wordsFr.put("lbLogin", "Se connecter");
		wordsFr.put("lbCreatePIN", "Enregistrer");
		wordsFr.put("lbEnter", "Entrer le");
		wordsFr.put("lbConfirm", "Confirmer le");
		wordsFr.put("lbPin", "code PIN");
		wordsFr.put("lbPin2", "Code PIN");
		wordsFr.put("lbBelrozaAccount", "compte FLASHiZ");
		wordsFr.put("lbCurrent", "actuel");
		wordsFr.put("lbUsername", "Identifiant");
		wordsFr.put("lbPassword", "Mot de passe");
		wordsFr.put("lbNewPin", "nouveau PIN");
		wordsFr.put("lbBalance", "Solde :");
		// The currency symbol is identical in both tables, so screens that append lbDevise show
		// the same sign in either language.
		wordsFr.put("lbDevise", "€");
		wordsFr.put("lbCurrentBalance", "Solde actuel :");
		wordsFr.put("lbAfterBalance", "Après paiement :");
		wordsFr.put("btCancel", "Annuler");
		wordsFr.put("btConfirm", "Confirmer");
		wordsFr.put("lbYes", "Oui");
		wordsFr.put("lbOK", "OK");
		wordsFr.put("lbNo", "Non");
		wordsFr.put("lbAmount", "montant");
		wordsFr.put("lbReceive", "Recevoir");
		wordsFr.put("lbConnectionInProgress", "Connexion en cours…");
		wordsFr.put("lbPhone", "Téléphone");
		wordsFr.put("lbMail", "E-mail");
		wordsFr.put("lbReceiver", "Destinataire");
		wordsFr.put("lbDescription", "Description");
		wordsFr.put("lbSend", "Envoyer");
		wordsFr.put("lbShowTransaction", "Transaction(s) en attente");
		wordsFr.put("lbMoneySent", "L'envoi a bien été effectué");
		wordsFr.put("lbScanCode", "Flasher un code");
		wordsFr.put("lbSetName", "Saisir le nom");
		wordsFr.put("lbTakePicture", "Prendre la photo");
		wordsFr.put("lbRestaurant", "Restaurant");
		wordsFr.put("lbShop", "Magasin");
		wordsFr.put("lbSee", "Voir");
		wordsFr.put("lbLater", "Plus Tard");
		wordsFr.put("lbError", "Erreur");
		wordsFr.put("lbSetType", "Type");
		wordsFr.put("lbBarcode", "Code-barre");
		wordsFr.put("lbTransaction", "Transaction");
		wordsFr.put("lbWaiting", "en attente");
		wordsFr.put("lbPending", "En attente");
		wordsFr.put("lbAddFirstCard", "Ajoutez votre première carte de fidélité");
		wordsFr.put("lbComment", "Commentaire");
		wordsFr.put("lbNoComment", "Pas de commentaire");
		wordsFr.put("lbExecuteDate", "Date d'éxecution");
		wordsFr.put("lbStatus", "Statut");
		wordsFr.put("lbCancel", "Annulée");
		wordsFr.put("lbRefused", "Refusée");
		wordsFr.put("lbExecuted", "Cloturée");
		wordsFr.put("lbOutdated", "Périmée");
		wordsFr.put("lbUnknown", "Inconnu");
		wordsFr.put("lbWaitQrcode", "Création du QRcode");
		wordsFr.put("lbTransactionId", "Id de transaction");
		// Positional format arguments: %1$d needs an integer type and %2$s accepts any value.
		// String.format(text, 20, "€") gives "Un rechargement de 20 € sera effectué", while
		// passing a Double as the first argument throws IllegalFormatConversionException.
		wordsFr.put("lbRefill", "Un rechargement de %1$d %2$s sera effectué");
		wordsFr.put("lbChargePaid", "Charge ACC.");
		wordsFr.put("lbCredit", "Crédit");
		wordsFr.put("lbChargeAccount", "Recharger son compte");
		wordsFr.put("lbTransactionHistory", "Historique des transations");
		wordsFr.put("lbSettings", "Configuration");
		wordsFr.put("lbProfile", "Mon profil");
		wordsFr.put("lbAccountStatus", "Statut du compte");
		wordsFr.put("lbMinutes", "Minutes");
		wordsFr.put("lbLimited", "Limité");
		wordsFr.put("lbVerified", "Vérifié");
		wordsFr.put("lbInfoProgressLimited", "Indice de limite du compte");
		// %1$.2f needs a floating-point argument and prints two decimals: 7.5 becomes "Reste 7,50
		// avant la limite" under a French locale, or "7.50" under an English one. Unlike the
		// English text, this one carries no currency sign.
		wordsFr.put("lbInfoProgressDesc", "Reste %1$.2f avant la limite");
		wordsFr.put("titleDeleteConfirm", "Refuser?");
		wordsFr.put("msgDeleteConfirm", "Etes vous sure de vouloir refuser cette transaction?");
		wordsFr.put("msgPendingTransaction", "Pour confirmer allez dans l'onglet Transfert.");
		// This text and title2PendingTransaction form the two halves of one message around a
		// count. The second half begins with a space so that it can follow the number directly.
		wordsFr.put("title1PendingTransaction", "Vous avez");
		wordsFr.put("title2PendingTransaction", " transaction(s) en attente");
		wordsFr.put("tabHome", "Flash");
		wordsFr.put("tabTransfert", "Transfert");
		wordsFr.put("tabCards", "Cartes");
		wordsFr.put("tabAccount", "Historique");
		wordsFr.put("errPIN", "Code PIN invalide");
		wordsFr.put("errPINNotMatch", "Les deux codes ne correspondent pas");
		wordsFr.put("errUserPasswordIncorrect", "Identifiants incorrects");
		wordsFr.put("errSetPIN", "Erreur lors de l'enregistrement du PIN");
		wordsFr.put("errInvalidInvoice", "Cette facture n'existe pas");
		wordsFr.put("errPayInvoice", "Une erreur est survenue durant le paiement");
		wordsFr.put("errBalanceNegative", "Le solde de votre compte est insuffisant");
		wordsFr.put("errNoAmount", "Il faut saisir un montant");
		wordsFr.put("errNoReceiver", "Il faut saisir un destinataire");
		wordsFr.put("errSent", "Une erreur est survenue durant l'envoi");
		wordsFr.put("errInvalidMail", "L'adresse email est invalide");
		// The argument must be floating point. String.format with 150.0 gives "Le montant ne peut
		// pas dépasser 150.00 €", with the separator set by the default locale.
		wordsFr.put("errHightAmount", "Le montant ne peut pas dépasser %1$.2f €");
		wordsFr.put("errLimitAmount", "Opération impossible, la limite de votre compte FLASHiZ a été atteinte");
		wordsFr.put("errMsgPendingTransac", "La transaction est annulée");
		wordsFr.put("errBadQrcode", "Mauvais Qrcode");
		wordsFr.put("infoInvoicePayed", "La paiement a bien été effectué");
		wordsFr.put("infoPinChanged", "Le code PIN a bien été changé");
		wordsFr.put("waitTitle", "Merci de patienter");
		wordsFr.put("waitMsgLogin", "Connexion initiale au serveur FLASHiZ");
		wordsFr.put("waitMsgTransactionHistory", "Chargement en cours de l'historique");
		wordsFr.put("waitMsgLoadData", "Chargement des données");
		wordsFr.put("waitSendMoney", "Envoi en cours");
		wordsFr.put("waitMsgCancelTransaction", "Transaction en cours d'annulation");
		wordsFr.put("waitMsgLoadingAvatar", "Chargement des informations");
		wordsFr.put("waitSendMail", "Envoyer un email");
		wordsFr.put("waitTitleInfo", "Information");
		// Shown as plain text; nothing in this class turns the address into a link.
		wordsFr.put("waitCashRechargeWebsite", "Pour créditer votre compte, allez sur www.wallet-app.example");
		wordsFr.put("menuLogout", "Déconnecter");
		wordsFr.put("menuLock", "Verrouiller");
		wordsFr.put("menuChangePin", "Changer de PIN");
		wordsFr.put("menuPrefs", "Préférences");
		wordsFr.put("menuRefreshAvatar", "Recharger l'avatar");
		wordsFr.put("menuCancelTransaction", "Annuler la transaction");
		wordsFr.put("menuAddCard", "Ajouter une carte de fidélité");
		wordsFr.put("menuDeleteCard", "Supprimer cette carte");
		wordsFr.put("confTitle", "Confirmation");
		wordsFr.put("confLogout", "Votre compte et vos informations FLASHiZ seront supprimés de ce téléphone");
		wordsFr.put("prefCatSecurity", "Sécurité");
		wordsFr.put("prefCatSecurityDescr", "Paramètres de sécurité FLASHiZ");
		wordsFr.put("prefAutolock", "Auto-lock");
		wordsFr.put("prefAutolockDescr", "Verrouille l'application après une période d'inactivité");
		wordsFr.put("belrozaErrorMessage", "Une erreur est survenue lors de la communication avec le serveur FLASHiZ. Veuillez vérifier que vous avez bien une connexion Internet.");
		wordsFr.put("belrozaErrorMessageGoToHome", "Vous allez être renvoyé à l'écran d'authentification.");
		wordsFr.put("flashizMessageHomePage1", "Nouveau sur FLASHiZ ?");
		wordsFr.put("flashizMessageHomePage2", "Créez votre compte sur www.wallet-app.example");
		wordsFr.put("paymentInProgress", "Paiement en cours...");
	}

	/**
	 * Fills the English table with the same identifiers that initFr uses, so a key looked up in
	 * either language resolves, as long as the two lists stay aligned when keys are added.
	 */
	private void initEn() {
		wordsEn.put("app_name", "FLASHiZ");
		wordsEn.put("helpCreatePIN", "Choose a PIN code to access to application");
		wordsEn.put("lbLogin", "Connect");
		wordsEn.put("lbCreatePIN", "Save");
		wordsEn.put("lbEnter", "Enter");
		wordsEn.put("lbConfirm", "Confirm");
		wordsEn.put("lbPin", "PIN code");
		wordsEn.put("lbPin2", "PIN code");
		wordsEn.put("lbBelrozaAccount", "FlashIz account");
		wordsEn.put("lbCurrent", "current");
		wordsEn.put("lbUsername", "Username");
		wordsEn.put("lbPassword", "Password");
		wordsEn.put("lbNewPin", "new PIN");
		wordsEn.put("lbBalance", "Balance :");
		wordsEn.put("lbDevise", "€");
		wordsEn.put("lbCurrentBalance", "Current balance :");
		wordsEn.put("lbAfterBalance", "After payment :");
		wordsEn.put("btCancel", "Cancel");
		wordsEn.put("btConfirm", "Confirm");
		wordsEn.put("lbYes", "Yes");
		wordsEn.put("lbOK", "OK");
		wordsEn.put("lbNo", "No");
		wordsEn.put("lbAmount", "amount");
		wordsEn.put("lbReceive", "Receive");
		wordsEn.put("lbConnectionInProgress", "Connecting…");
		wordsEn.put("lbPhone", "Phone");
		wordsEn.put("lbMail", "E-mail");
		wordsEn.put("lbReceiver", "Beneficiary");
		wordsEn.put("lbDescription", "Description");
		wordsEn.put("lbSend", "Send");
		wordsEn.put("lbShowTransaction", "Show pending transaction(s)");
		wordsEn.put("lbMoneySent", "Tranfer executed");
		wordsEn.put("lbScanCode", "Flash code");
		wordsEn.put("lbSetName", "Enter name");
		wordsEn.put("lbTakePicture", "Take picture");
		wordsEn.put("lbRestaurant", "Restaurant");
		wordsEn.put("lbShop", "Shopping");
		wordsEn.put("lbSee", "Open");
		wordsEn.put("lbLater", "Later");
		wordsEn.put("lbError", "Error");
		wordsEn.put("lbSetType", "Type");
		wordsEn.put("lbBarcode", "Bar-code");
		wordsEn.put("lbTransaction", "Transaction");
		wordsEn.put("lbWaiting", "waiting");
		wordsEn.put("lbPending", "pending");
		wordsEn.put("lbAddFirstCard", "Add your first loyalty card");
		wordsEn.put("lbComment", "Comment");
		wordsEn.put("lbNoComment", "No Comment");
		wordsEn.put("lbExecuteDate", "Execution Date");
		wordsEn.put("lbStatus", "Status");
		wordsEn.put("lbCancel", "Cancel");
		wordsEn.put("lbRefused", "Refused");
		wordsEn.put("lbExecuted", "Executed");
		wordsEn.put("lbOutdated", "Out Dated");
		wordsEn.put("lbUnknown", "Unknown");
		wordsEn.put("lbWaitQrcode", "Waiting generate QRcode");
		wordsEn.put("lbTransactionId", "Transaction Id");
		// Same argument order and types as the French lbRefill: an integer amount first, then a
		// string such as the currency symbol.
		wordsEn.put("lbRefill", "Re-fill of %1$d %2$s will be made");
		wordsEn.put("lbChargePaid", "Charge ACC.");
		wordsEn.put("lbCredit", "Credit");
		wordsEn.put("lbChargeAccount", "Charge account");
		wordsEn.put("lbTransactionHistory", "Transaction history");
		wordsEn.put("lbSettings", "Settings");
		wordsEn.put("lbProfile", "My profile");
		wordsEn.put("lbAccountStatus", "Account status");
		wordsEn.put("lbMinutes", "Minutes");
		wordsEn.put("lbLimited", "Limited");
		wordsEn.put("lbVerified", "Verified");
		wordsEn.put("lbInfoProgressLimited", "Account limitation indicator");
		// Unlike the French text, this one places "€" after the number itself, so callers pass
		// only the amount. For example, 7.5 gives "7.50 € remaining before limit".
		wordsEn.put("lbInfoProgressDesc", "%1$.2f € remaining before limit");
		wordsEn.put("titleDeleteConfirm", "Cancel?");
		wordsEn.put("msgDeleteConfirm", "Are you sure you want to cancel this transaction?");
		// This key sits at a different position than in initFr. The position has no effect,
		// because HashMap lookups ignore insertion order.
		wordsEn.put("errMsgPendingTransac", "Transaction has just been canceled");
		wordsEn.put("msgPendingTransaction", "To confirm go to the confirm tab.");
		wordsEn.put("title1PendingTransaction", "You have");
		// The leading space lets the caller append this directly after the count that follows "You
		// have".
		wordsEn.put("title2PendingTransaction", " pending transaction(s)");
		wordsEn.put("tabHome", "Flash");
		wordsEn.put("tabTransfert", "Transfer");
		wordsEn.put("tabCards", "Cards");
		wordsEn.put("tabAccount", "Historic");
		wordsEn.put("errPIN", "Invalid PIN code");
		wordsEn.put("errPINNotMatch", "PIN codes do not match");
		wordsEn.put("errUserPasswordIncorrect", "Incorrect username or password");
		wordsEn.put("errSetPIN", "Error during PIN code saving");
		wordsEn.put("errInvalidInvoice", "This invoice is not valid");
		wordsEn.put("errPayInvoice", "An error occurred during payment");
		wordsEn.put("errBalanceNegative", "Your current balance is insufficient");
		wordsEn.put("errNoAmount", "Amount is mandatory");
		wordsEn.put("errNoReceiver", "Beneficiary is mandatory");
		wordsEn.put("errSent", "An error occurred during tranfer");
		wordsEn.put("errInvalidMail", "Invalid mail adress");
		// The argument must be floating point. String.format with 150.0 gives "Amount can't exceed
		// 150.00 €".
		wordsEn.put("errHightAmount", "Amount can't exceed %1$.2f €");
		wordsEn.put("errLimitAmount", "This operation cannot be executed, the limit of your FLASHiZ account has been reached");
		wordsEn.put("errBadQrcode", "Wrong Qrcode");
		wordsEn.put("infoInvoicePayed", "Payment done successfully");
		wordsEn.put("infoPinChanged", "PIN code changed successfully");
		wordsEn.put("waitTitle", "Please wait");
		wordsEn.put("waitMsgLogin", "Connecting to FLASHiZ server");
		wordsEn.put("waitMsgTransactionHistory", "Loading transaction historic");
		wordsEn.put("waitMsgLoadData", "Loading data");
		wordsEn.put("waitSendMoney", "Sending money");
		wordsEn.put("waitMsgCancelTransaction", "Transaction canceled");
		wordsEn.put("waitMsgLoadingAvatar", "Informations loading");
		wordsEn.put("waitSendMail", "Send Mail");
		wordsEn.put("waitTitleInfo", "Information");
		wordsEn.put("waitCashRechargeWebsite", "To credit your account, go to www.wallet-app.example");
		wordsEn.put("menuLogout", "Logout");
		wordsEn.put("menuLock", "Lock");
		wordsEn.put("menuChangePin", "Change PIN code");
		wordsEn.put("menuPrefs", "Preferences");
		wordsEn.put("menuRefreshAvatar", "Reload picture");
		wordsEn.put("menuCancelTransaction", "Cancel transaction");
		wordsEn.put("menuAddCard", "Add loyalty card");
		wordsEn.put("menuDeleteCard", "Delete this card");
		wordsEn.put("confTitle", "Confirmation");
		wordsEn.put("confLogout", "All your FLASHiZ data will be deleted from this phone");
		wordsEn.put("prefCatSecurity", "Security");
		wordsEn.put("prefCatSecurityDescr", "FLASHiZ security parameters");
		wordsEn.put("prefAutolock", "Auto-lock");
		wordsEn.put("prefAutolockDescr", "Automatically lock application if no activity");
		// Paired with belrozaErrorMessageGoToHome, which holds the follow-up sentence shown when
		// the user is sent back to authentication.
		wordsEn.put("belrozaErrorMessage", "An error occurred while communicating to the FLASHiZ server. Please check your Internet connection.");
		wordsEn.put("belrozaErrorMessageGoToHome", "You will be returned to authentication screen.");
		wordsEn.put("flashizMessageHomePage1", "New to FLASHiZ ?");
		wordsEn.put("flashizMessageHomePage2", "Create your account on www.wallet-app.example");
		wordsEn.put("paymentInProgress", "Payment in progress...");
	}
}
