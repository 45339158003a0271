/*
 * Stand-in for the native game library libClawApp (with nativegame/NativeGame.java): each native
 * method that the Java files declare boxes its arguments and hands them to NativeGame.call, which
 * records callbacks and answers queries from its settings.
 */
#include <jni.h>
#include <stdarg.h>

static jobject box(JNIEnv *e, const char *cls, const char *sig, ...)
{
	va_list ap;
	jclass c = (*e)->FindClass(e, cls);
	va_start(ap, sig);
	jobject o = (*e)->CallStaticObjectMethodV(e, c, (*e)->GetStaticMethodID(e, c, "valueOf", sig), ap);
	va_end(ap);
	return o;
}
#define I(v) box(e, "java/lang/Integer", "(I)Ljava/lang/Integer;", (jint)(v))
#define Z(v) box(e, "java/lang/Boolean", "(Z)Ljava/lang/Boolean;", (jboolean)(v))

static jobject fwd(JNIEnv *e, const char *name, int n, ...)
{
	va_list ap;
	jclass game = (*e)->FindClass(e, "nativegame/NativeGame");
	jobjectArray args = (*e)->NewObjectArray(e, n, (*e)->FindClass(e, "java/lang/Object"), NULL);
	va_start(ap, n);
	for (int i = 0; i < n; i++)
		(*e)->SetObjectArrayElement(e, args, i, va_arg(ap, jobject));
	va_end(ap);
	jmethodID call = (*e)->GetStaticMethodID(e, game, "call", "(Ljava/lang/String;[Ljava/lang/Object;)Ljava/lang/Object;");
	return (*e)->CallStaticObjectMethod(e, game, call, (*e)->NewStringUTF(e, name), args);
}

static jboolean unboxZ(JNIEnv *e, jobject o)
{
	if (o == NULL) return JNI_FALSE;
	jclass c = (*e)->GetObjectClass(e, o);
	return (*e)->CallBooleanMethod(e, o, (*e)->GetMethodID(e, c, "booleanValue", "()Z"));
}

static jint unboxI(JNIEnv *e, jobject o)
{
	if (o == NULL) return 0;
	jclass c = (*e)->GetObjectClass(e, o);
	return (*e)->CallIntMethod(e, o, (*e)->GetMethodID(e, c, "intValue", "()I"));
}

/* F expands cls (HS, NB, IA) before J pastes it into the JNI name */
#define F(ret, cls, name, ...) J(ret, cls, name, ##__VA_ARGS__)
#define J(ret, cls, name, ...) JNIEXPORT ret JNICALL Java_##cls##_##name(JNIEnv *e, jclass c, ##__VA_ARGS__)
#define V0(cls, name) F(void, cls, name) { fwd(e, #name, 0); }
#define VS(cls, name) F(void, cls, name, jstring a) { fwd(e, #name, 1, a); }
#define VI(cls, name) F(void, cls, name, jint a) { fwd(e, #name, 1, I(a)); }
#define VZ(cls, name) F(void, cls, name, jboolean a) { fwd(e, #name, 1, Z(a)); }
#define VSI(cls, name) F(void, cls, name, jstring a, jint b) { fwd(e, #name, 2, a, I(b)); }
#define VSS(cls, name) F(void, cls, name, jstring a, jstring b) { fwd(e, #name, 2, a, b); }
#define VSIS(cls, name) F(void, cls, name, jstring a, jint b, jstring d) { fwd(e, #name, 3, a, I(b), d); }
#define QS(cls, name) F(jstring, cls, name) { return (jstring) fwd(e, #name, 0); }
#define QZ(cls, name) F(jboolean, cls, name) { return unboxZ(e, fwd(e, #name, 0)); }

/* com.midara.city.BootActivity */
QS(com_midara_city_BootActivity, getAppsflyerKey)
F(void, com_midara_city_BootActivity, requestPermissionsResult, jobject a, jint g, jboolean r) { fwd(e, "requestPermissionsResult", 3, a, I(g), Z(r)); }
F(void, com_midara_city_BootActivity, showPermissionsRationale, jobject a, jint r) { fwd(e, "showPermissionsRationale", 2, a, I(r)); }

/* com.midara.helpshift.HelpshiftBridge */
#define HS com_midara_helpshift_HelpshiftBridge
V0(HS, notifyOpened)
QZ(HS, isEmailRequired)
QZ(HS, isHideNameAndEmailSet)
QZ(HS, isSetGoToConversationAfterContactUs)
V0(HS, notifyConversationEnded)
V0(HS, notifyConversationRepliedRejected)
V0(HS, notifyConversationReplied)
V0(HS, notifyConversationRepliedAccept)
V0(HS, notifyNewConversationStarted)
V0(HS, notifyClosed)
F(jint, HS, getEnableContactUsOption) { return unboxI(e, fwd(e, "getEnableContactUsOption", 0)); }
VI(HS, notifyReceiveNotification)
VI(HS, notifyReceiveSupportMsgCount)
QS(HS, getLanguage)
QZ(HS, isPayer)
QS(HS, getUserId)

/* com.midara.pushNotification.NotificationBridge */
#define NB com_midara_pushNotification_NotificationBridge
F(void, NB, nativeNotificationLaunch, jstring a, jboolean b) { fwd(e, "nativeNotificationLaunch", 2, a, Z(b)); }
V0(NB, nativeNotificationRewardTokenReceived)
VS(NB, nativeSetDeviceToken)
VZ(NB, nativeNotificationGpsChecked)

/* com.norlania */
F(void, com_norlania_AlertBox, onButton, jint a, jobject cb) { fwd(e, "onButton", 2, I(a), cb); }
VZ(com_norlania_LocalNotification, setEnabled)
VS(com_norlania_guids_Guids, notifyDeviceUidChanged)
VS(com_norlania_guids_Guids, notifyAdvertiserUidChanged)

/* com.norlania.inapp.google.InAppStore */
#define IA com_norlania_inapp_google_InAppStore
VSIS(IA, nativeOnPurchasePending)
VSIS(IA, nativeOnPurchaseComplete)
VSI(IA, nativeOnPurchaseFail)
VSI(IA, nativeOnPurchaseCancel)
VSIS(IA, nativeOnPurchaseRestore)
VSI(IA, nativeOnPurchaseRefund)
VZ(IA, nativeOnPurchaseSupport)
F(jboolean, IA, nativeIsNonConsumable, jstring a) { return unboxZ(e, fwd(e, "nativeIsNonConsumable", 1, a)); }
V0(IA, nativeOnQueriedProductsBegin)
F(void, IA, nativeOnQueriedProductsEntry, jstring a, jstring b, jstring d, jstring p) { fwd(e, "nativeOnQueriedProductsEntry", 4, a, b, d, p); }
V0(IA, nativeOnQueriedProductsEnd)
F(void, IA, nativeOnSubscriptionStatus, jstring a, jboolean b, jstring d) { fwd(e, "nativeOnSubscriptionStatus", 3, a, Z(b), d); }
VS(IA, nativeOnSubscriptionCancel)
VS(IA, nativeOnSubscriptionFail)
VSS(IA, nativeOnSubscriptionBought)
VSS(IA, nativeOnSubscriptionAlreadyOwned)

/* com.soltenia.er.ER */
VS(com_soltenia_er_ER, setup)
V0(com_soltenia_er_ER, cleanup)
QS(com_soltenia_er_ER, getMinidump)
VS(com_soltenia_er_ER, notifyMinidumpProcessed)
