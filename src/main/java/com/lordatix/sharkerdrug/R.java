package com.lordatix.sharkerdrug;

public final class R {
    private R() {}

    public static final class color {
        public static int drawer_background = 2131034201;
        public static int drawer_logout = 2131034202;
        public static int drawer_primary = 2131034203;
        public static int drawer_secondary = 2131034204;
        public static int drawer_selected = 2131034205;
        public static int drawer_text = 2131034206;

        private color() {}
    }

    public static final class drawable {
        public static int arrow_back_ios_new_24px = 2131165304;
        public static int bg_address_default_badge = 2131165307;
        public static int bg_drawer_selected = 2131165308;
        public static int bg_home_cart_badge = 2131165309;
        public static int bg_splash = 2131165310;
        public static int bg_splash_logo = 2131165311;
        public static int ic_delivrey = 2131165336;
        public static int ic_invoices = 2131165339;
        public static int ic_launcher_background = 2131165341;
        public static int ic_launcher_foreground = 2131165342;
        public static int ic_minus = 2131165346;
        public static int ic_password = 2131165352;
        public static int ic_plus = 2131165353;
        public static int ic_profile = 2131165354;
        public static int icon_account = 2131165356;
        public static int icon_cart = 2131165358;
        public static int icon_empty = 2131165359;
        public static int icon_history = 2131165360;
        public static int icon_home = 2131165361;
        public static int icon_support = 2131165362;

        private drawable() {}
    }

    public static final class id {
        public static int accountBack = 2131230769;
        public static int accountCancelled = 2131230770;
        public static int accountConfirmed = 2131230771;
        public static int accountCustomerCode = 2131230772;
        public static int accountCustomerName = 2131230773;
        public static int accountCustomerPhone = 2131230774;
        public static int accountDelivered = 2131230775;
        public static int accountError = 2131230776;
        public static int accountLoading = 2131230777;
        public static int accountOptionAddress = 2131230778;
        public static int accountOptionInvoices = 2131230779;
        public static int accountOptionLogout = 2131230780;
        public static int accountOptionOrders = 2131230781;
        public static int accountOptionPassword = 2131230782;
        public static int accountOptionProfile = 2131230783;
        public static int accountOptionSupport = 2131230784;
        public static int accountPending = 2131230785;
        public static int accountProcessing = 2131230786;
        public static int accountReady = 2131230787;
        public static int accountRecentEmpty = 2131230788;
        public static int accountRecentOrders = 2131230789;
        public static int accountRefreshButton = 2131230790;
        public static int accountRejected = 2131230791;
        public static int accountScroll = 2131230792;
        public static int accountShipped = 2131230793;
        public static int accountTotalDue = 2131230794;
        public static int accountTotalOrderValue = 2131230795;
        public static int accountTotalOrders = 2131230796;
        public static int accountTotalPaid = 2131230797;
        public static int accountViewAllOrders = 2131230798;
        public static int addressAddButton = 2131230822;
        public static int addressBack = 2131230823;
        public static int addressEmpty = 2131230824;
        public static int addressError = 2131230825;
        public static int addressFormAddressLine = 2131230826;
        public static int addressFormAddressLineLayout = 2131230827;
        public static int addressFormArea = 2131230828;
        public static int addressFormAreaLayout = 2131230829;
        public static int addressFormBack = 2131230830;
        public static int addressFormCity = 2131230831;
        public static int addressFormCityLayout = 2131230832;
        public static int addressFormDeliveryNote = 2131230833;
        public static int addressFormDeliveryNoteLayout = 2131230834;
        public static int addressFormError = 2131230835;
        public static int addressFormLabel = 2131230836;
        public static int addressFormLabelLayout = 2131230837;
        public static int addressFormLoading = 2131230838;
        public static int addressFormPostalCode = 2131230839;
        public static int addressFormPostalCodeLayout = 2131230840;
        public static int addressFormRecipientName = 2131230841;
        public static int addressFormRecipientNameLayout = 2131230842;
        public static int addressFormRecipientPhone = 2131230843;
        public static int addressFormRecipientPhoneLayout = 2131230844;
        public static int addressFormSave = 2131230845;
        public static int addressFormTitle = 2131230846;
        public static int addressItemDefaultBadge = 2131230847;
        public static int addressItemDelete = 2131230848;
        public static int addressItemEdit = 2131230849;
        public static int addressItemLabel = 2131230850;
        public static int addressItemLine = 2131230851;
        public static int addressItemLocation = 2131230852;
        public static int addressItemNote = 2131230853;
        public static int addressItemPhone = 2131230854;
        public static int addressItemRecipient = 2131230855;
        public static int addressItemSetDefault = 2131230856;
        public static int addressLoading = 2131230857;
        public static int addressRecyclerView = 2131230858;
        public static int addressRefresh = 2131230859;
        public static int addressTotal = 2131230860;
        public static int brandContainer = 2131230894;
        public static int cartBack = 2131230900;
        public static int cartBottomSummary = 2131230901;
        public static int cartCheckout = 2131230902;
        public static int cartClear = 2131230903;
        public static int cartContinueShopping = 2131230904;
        public static int cartDiscount = 2131230905;
        public static int cartEmptyContainer = 2131230906;
        public static int cartErrorContainer = 2131230907;
        public static int cartErrorMessage = 2131230908;
        public static int cartGrandTotal = 2131230909;
        public static int cartItemGeneric = 2131230910;
        public static int cartItemImage = 2131230911;
        public static int cartItemLineTotal = 2131230912;
        public static int cartItemMinus = 2131230913;
        public static int cartItemMrp = 2131230914;
        public static int cartItemName = 2131230915;
        public static int cartItemPlus = 2131230916;
        public static int cartItemPrice = 2131230917;
        public static int cartItemQuantity = 2131230918;
        public static int cartItemRemove = 2131230919;
        public static int cartItemStock = 2131230920;
        public static int cartItemUnit = 2131230921;
        public static int cartItemWarning = 2131230922;
        public static int cartLoading = 2131230923;
        public static int cartRecycler = 2131230924;
        public static int cartRetry = 2131230925;
        public static int cartSheetBillQuantity = 2131230926;
        public static int cartSheetBillUnitPrice = 2131230927;
        public static int cartSheetConfirm = 2131230928;
        public static int cartSheetDiscount = 2131230929;
        public static int cartSheetMinus = 2131230930;
        public static int cartSheetMrp = 2131230931;
        public static int cartSheetPlus = 2131230932;
        public static int cartSheetProductImage = 2131230933;
        public static int cartSheetProductName = 2131230934;
        public static int cartSheetQuantity = 2131230935;
        public static int cartSheetStock = 2131230936;
        public static int cartSheetSubtotal = 2131230937;
        public static int cartSheetUnitPrice = 2131230938;
        public static int cartSubtotal = 2131230939;
        public static int cartSwipeRefresh = 2131230940;
        public static int cartWarning = 2131230941;
        public static int categoryCount = 2131230942;
        public static int categoryName = 2131230943;
        public static int changePasswordButton = 2131230952;
        public static int changePasswordError = 2131230953;
        public static int changePasswordProgress = 2131230954;
        public static int changePasswordRoot = 2131230955;
        public static int checkoutAddressWarning = 2131230958;
        public static int checkoutBack = 2131230959;
        public static int checkoutBottomTotal = 2131230960;
        public static int checkoutDeliveryAddress = 2131230961;
        public static int checkoutDeliveryCharge = 2131230962;
        public static int checkoutDiscount = 2131230963;
        public static int checkoutError = 2131230964;
        public static int checkoutGrandTotal = 2131230965;
        public static int checkoutItemCount = 2131230966;
        public static int checkoutItemsContainer = 2131230967;
        public static int checkoutLoading = 2131230968;
        public static int checkoutPlaceOrder = 2131230969;
        public static int checkoutRecipientName = 2131230970;
        public static int checkoutRecipientPhone = 2131230971;
        public static int checkoutRefresh = 2131230972;
        public static int checkoutRetry = 2131230973;
        public static int checkoutSubtotal = 2131230974;
        public static int confirmPasswordInput = 2131230984;
        public static int confirmPasswordLayout = 2131230985;
        public static int currentPasswordInput = 2131230997;
        public static int currentPasswordLayout = 2131230998;
        public static int detailsAddToCart = 2131231015;
        public static int detailsBack = 2131231016;
        public static int detailsBottomBar = 2131231017;
        public static int detailsBottomPrice = 2131231018;
        public static int detailsBrand = 2131231019;
        public static int detailsCategory = 2131231020;
        public static int detailsDescription = 2131231021;
        public static int detailsDiscount = 2131231022;
        public static int detailsErrorContainer = 2131231023;
        public static int detailsErrorMessage = 2131231024;
        public static int detailsGenericName = 2131231025;
        public static int detailsLoading = 2131231026;
        public static int detailsMrp = 2131231027;
        public static int detailsProductImage = 2131231028;
        public static int detailsProductName = 2131231029;
        public static int detailsRetry = 2131231030;
        public static int detailsScroll = 2131231031;
        public static int detailsSellingPrice = 2131231032;
        public static int detailsSku = 2131231033;
        public static int detailsStock = 2131231034;
        public static int detailsStockQuantity = 2131231035;
        public static int detailsUnit = 2131231036;
        public static int drawerAppLogo = 2131231053;
        public static int drawerCustomerName = 2131231054;
        public static int drawerTotalOrders = 2131231055;
        public static int drawerTotalSpent = 2131231056;
        public static int drawer_account = 2131231057;
        public static int drawer_cart = 2131231058;
        public static int drawer_categories = 2131231059;
        public static int drawer_home = 2131231060;
        public static int drawer_logout = 2131231061;
        public static int drawer_orders = 2131231062;
        public static int drawer_products = 2131231063;
        public static int group_account = 2131231105;
        public static int group_actions = 2131231106;
        public static int group_shopping = 2131231108;
        public static int homeBottomNav = 2131231117;
        public static int homeCategories = 2131231118;
        public static int homeCategoryStatus = 2131231119;
        public static int homeClearButton = 2131231120;
        public static int homeDrawer = 2131231121;
        public static int homeError = 2131231122;
        public static int homeFilterButton = 2131231123;
        public static int homeGreeting = 2131231124;
        public static int homeLoadMore = 2131231125;
        public static int homeNavigationView = 2131231126;
        public static int homeProductCount = 2131231127;
        public static int homeProductStatus = 2131231128;
        public static int homeProducts = 2131231129;
        public static int homeRefresh = 2131231130;
        public static int homeRetry = 2131231131;
        public static int homeScroll = 2131231132;
        public static int homeSearchButton = 2131231133;
        public static int homeSearchInput = 2131231134;
        public static int homeSearchLayout = 2131231135;
        public static int homeTopCartBadge = 2131231136;
        public static int homeTopCartButton = 2131231137;
        public static int homeViewAllCategories = 2131231138;
        public static int identifierInput = 2131231144;
        public static int identifierLayout = 2131231145;
        public static int loadingContainer = 2131231171;
        public static int loadingText = 2131231172;
        public static int loginButton = 2131231173;
        public static int loginError = 2131231174;
        public static int loginLoading = 2131231175;
        public static int loginRoot = 2131231176;
        public static int loginScroll = 2131231177;
        public static int main = 2131231179;
        public static int myOrdersBack = 2131231238;
        public static int myOrdersEmptyContainer = 2131231239;
        public static int myOrdersEmptyMessage = 2131231240;
        public static int myOrdersEmptyTitle = 2131231241;
        public static int myOrdersList = 2131231242;
        public static int myOrdersLoading = 2131231243;
        public static int myOrdersRefresh = 2131231244;
        public static int myOrdersReload = 2131231245;
        public static int myOrdersRetry = 2131231246;
        public static int nav_account = 2131231247;
        public static int nav_cart = 2131231248;
        public static int nav_categories = 2131231249;
        public static int nav_home = 2131231250;
        public static int nav_search = 2131231251;
        public static int newPasswordInput = 2131231265;
        public static int newPasswordLayout = 2131231266;
        public static int orderItemDate = 2131231295;
        public static int orderItemNumber = 2131231296;
        public static int orderItemPayment = 2131231297;
        public static int orderItemPaymentStatus = 2131231298;
        public static int orderItemStatus = 2131231299;
        public static int orderItemTotal = 2131231300;
        public static int orderSuccessAddress = 2131231301;
        public static int orderSuccessContinue = 2131231302;
        public static int orderSuccessCustomer = 2131231303;
        public static int orderSuccessDate = 2131231304;
        public static int orderSuccessDeliveryCharge = 2131231305;
        public static int orderSuccessDiscount = 2131231306;
        public static int orderSuccessDownload = 2131231307;
        public static int orderSuccessDue = 2131231308;
        public static int orderSuccessError = 2131231309;
        public static int orderSuccessGrandTotal = 2131231310;
        public static int orderSuccessItems = 2131231311;
        public static int orderSuccessLoading = 2131231312;
        public static int orderSuccessNumber = 2131231313;
        public static int orderSuccessPaid = 2131231314;
        public static int orderSuccessPayment = 2131231315;
        public static int orderSuccessPhone = 2131231316;
        public static int orderSuccessRetry = 2131231317;
        public static int orderSuccessStatus = 2131231318;
        public static int orderSuccessSubtotal = 2131231319;
        public static int orderSuccessTitle = 2131231320;
        public static int passwordInput = 2131231330;
        public static int passwordLayout = 2131231331;
        public static int productAction = 2131231342;
        public static int productDiscount = 2131231343;
        public static int productGeneric = 2131231344;
        public static int productImage = 2131231345;
        public static int productMrp = 2131231346;
        public static int productName = 2131231347;
        public static int productPrice = 2131231348;
        public static int productStock = 2131231349;
        public static int profileAccountStatus = 2131231350;
        public static int profileAddress = 2131231351;
        public static int profileBack = 2131231352;
        public static int profileChangePassword = 2131231353;
        public static int profileCustomerCode = 2131231354;
        public static int profileEmail = 2131231355;
        public static int profileError = 2131231356;
        public static int profileFullName = 2131231357;
        public static int profileLastLogin = 2131231358;
        public static int profileLoading = 2131231359;
        public static int profileMemberSince = 2131231360;
        public static int profileName = 2131231361;
        public static int profilePhone = 2131231362;
        public static int profileRefresh = 2131231363;
        public static int profileUsername = 2131231364;
        public static int splashProgress = 2131231419;
        public static int supportBack = 2131231442;
        public static int supportCall = 2131231443;
        public static int supportDeveloper = 2131231444;

        private id() {}
    }

    public static final class layout {
        public static int activity_address_form = 2131427356;
        public static int activity_cart = 2131427357;
        public static int activity_change_password = 2131427358;
        public static int activity_checkout = 2131427359;
        public static int activity_contact_support = 2131427360;
        public static int activity_delivery_addresses = 2131427361;
        public static int activity_home = 2131427362;
        public static int activity_login = 2131427363;
        public static int activity_main = 2131427364;
        public static int activity_my_account = 2131427365;
        public static int activity_my_orders = 2131427366;
        public static int activity_my_profile = 2131427367;
        public static int activity_order_success = 2131427368;
        public static int activity_product_details = 2131427369;
        public static int bottom_sheet_add_to_cart = 2131427370;
        public static int item_cart_product = 2131427389;
        public static int item_customer_order = 2131427390;
        public static int item_delivery_address = 2131427391;
        public static int item_home_category = 2131427392;
        public static int item_home_product = 2131427393;
        public static int layout_home_drawer_header = 2131427394;

        private layout() {}
    }

    public static final class menu {
        public static int menu_home_bottom = 2131558400;
        public static int menu_home_drawer = 2131558401;

        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131755036;

        private string() {}
    }

    public static final class style {
        public static int AccountOptionRow = 2131820544;
        public static int AccountStatusCard = 2131820545;
        public static int Base_Theme_SharkerDrug = 2131820665;
        public static int ProfileFieldLabel = 2131820887;
        public static int ProfileFieldValue = 2131820888;
        public static int Theme_SharkerDrug = 2131821252;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;

        private xml() {}
    }
}
