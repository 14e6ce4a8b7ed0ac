package bridge

typealias AppUtils = app.bridge.ObjectFactoryReleaser

enum class MerchantCallbackName { SHOW_LINK_BUTTON, HIDE_LINK_BUTTON, ON_CONSENT_GIVEN, ON_CONSENT_NOT_GIVEN, ON_INSTRUMENTS_READY }
