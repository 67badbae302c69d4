package app.cyrinix.probe;

/* AUTO-GENERATED FILE.  DO NOT MODIFY. */

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int badge_cyan_bg = 0x7f050021;
    public static int badge_live_bg = 0x7f050022;
    public static int badge_neutral_bg = 0x7f050023;
    public static int badge_orange_bg = 0x7f050024;
    public static int bg_dark = 0x7f050025;
    public static int bg_surface = 0x7f050026;
    public static int border_active = 0x7f050027;
    public static int border_disabled = 0x7f050028;
    public static int border_focus = 0x7f050029;
    public static int border_subtle = 0x7f05002a;
    public static int card_bg = 0x7f050035;
    public static int card_bg_elevated = 0x7f050036;
    public static int card_border = 0x7f050037;
    public static int card_border_glow = 0x7f050038;
    public static int control_disabled_overlay = 0x7f05003d;
    public static int control_outline_tint = 0x7f05003e;
    public static int control_pressed_overlay = 0x7f05003f;
    public static int control_primary_tint = 0x7f050040;
    public static int focus_ring = 0x7f05006d;
    public static int primary_accent = 0x7f050302;
    public static int primary_accent_dim = 0x7f050303;
    public static int primary_accent_glow = 0x7f050304;
    public static int state_error = 0x7f050313;
    public static int state_info = 0x7f050314;
    public static int state_neutral = 0x7f050315;
    public static int state_success = 0x7f050316;
    public static int state_warning = 0x7f050317;
    public static int status_green = 0x7f050318;
    public static int status_green_glow = 0x7f050319;
    public static int status_grey = 0x7f05031a;
    public static int status_orange = 0x7f05031b;
    public static int status_orange_glow = 0x7f05031c;
    public static int status_red = 0x7f05031d;
    public static int status_red_glow = 0x7f05031e;
    public static int surface_base = 0x7f05031f;
    public static int surface_elevated = 0x7f050320;
    public static int surface_primary = 0x7f050321;
    public static int surface_raised = 0x7f050322;
    public static int surface_scrim = 0x7f050323;
    public static int surface_terminal = 0x7f050324;
    public static int terminal_bg = 0x7f05032b;
    public static int text_disabled = 0x7f05032c;
    public static int text_link = 0x7f05032d;
    public static int text_muted = 0x7f05032e;
    public static int text_on_accent = 0x7f05032f;
    public static int text_primary = 0x7f050330;
    public static int text_secondary = 0x7f050331;
  }

  public static final class drawable {
    private drawable() {}

    public static int bg_badge_cyan = 0x7f070079;
    public static int bg_badge_live = 0x7f07007a;
    public static int bg_badge_pill = 0x7f07007b;
    public static int bg_card_tactical = 0x7f07007c;
    public static int bg_dialog_glass = 0x7f07007d;
    public static int bg_focus_ring = 0x7f07007e;
    public static int bg_glass_panel = 0x7f07007f;
    public static int bg_glass_tactical = 0x7f070080;
    public static int bg_terminal_box = 0x7f070081;
    public static int ic_arrow_back = 0x7f07008f;
    public static int ic_bodycam = 0x7f070091;
    public static int ic_camera_pass = 0x7f070098;
    public static int ic_circle_indicator = 0x7f070099;
    public static int ic_cloud_relay = 0x7f07009c;
    public static int ic_copy = 0x7f07009d;
    public static int ic_drone_telemetry = 0x7f07009e;
    public static int ic_hardware_indicator = 0x7f07009f;
    public static int ic_layers = 0x7f0700a1;
    public static int ic_monitor_video = 0x7f0700a5;
    public static int ic_network_lan = 0x7f0700aa;
    public static int ic_nfc = 0x7f0700ab;
    public static int ic_qr_code = 0x7f0700ac;
    public static int ic_refresh = 0x7f0700ad;
    public static int ic_settings = 0x7f0700af;
    public static int ic_terminal = 0x7f0700b0;
    public static int ic_theme_mode = 0x7f0700b1;
    public static int ic_token_key = 0x7f0700b2;
    public static int ic_tune = 0x7f0700b3;
    public static int ic_cyrinix_logo = 0x7f0700b4;
    public static int ic_volume_off = 0x7f0700b5;
    public static int ic_volume_up = 0x7f0700b6;
  }

  public static final class id {
    private id() {}

    public static int arOverlayView = 0x7f08004a;
    public static int badgeBodycamStatus = 0x7f080052;
    public static int badgeLiveIndicator = 0x7f080053;
    public static int btnCheckUpdate = 0x7f08005b;
    public static int btnCollapseDrawer = 0x7f08005c;
    public static int btnConfigCloud = 0x7f08005d;
    public static int btnCopyCloud = 0x7f08005e;
    public static int btnCopyRtmp = 0x7f08005f;
    public static int btnCopyWeb = 0x7f080060;
    public static int btnDialogClose = 0x7f080061;
    public static int btnDialogCopy = 0x7f080062;
    public static int btnDownloadInstallUpdate = 0x7f080063;
    public static int btnHudArMode = 0x7f080064;
    public static int btnHudAudio = 0x7f080065;
    public static int btnHudBack = 0x7f080066;
    public static int btnHudBodycam = 0x7f080067;
    public static int btnHudQosMode = 0x7f080068;
    public static int btnHudReconnect = 0x7f080069;
    public static int btnHudTheme = 0x7f08006a;
    public static int btnNfcTapSync = 0x7f08006b;
    public static int btnQrCloud = 0x7f08006c;
    public static int btnQrRtmp = 0x7f08006d;
    public static int btnQrWeb = 0x7f08006e;
    public static int btnRotateToken = 0x7f08006f;
    public static int btnSwitchClientMode = 0x7f080070;
    public static int btnToggleCloud = 0x7f080071;
    public static int btnToggleService = 0x7f080072;
    public static int btnToggleTelemetryDrawer = 0x7f080073;
    public static int cameraFullscreenPassThrough = 0x7f080075;
    public static int cameraPassThroughSurface = 0x7f080076;
    public static int cardAppUpdate = 0x7f080078;
    public static int cardCloud = 0x7f080079;
    public static int cardDiagnostics = 0x7f08007a;
    public static int cardPipContainer = 0x7f08007b;
    public static int cardRtmp = 0x7f08007c;
    public static int cardTelemetryDrawer = 0x7f08007d;
    public static int cardVideoPreview = 0x7f08007e;
    public static int cardWeb = 0x7f08007f;
    public static int clientConnectingOverlay = 0x7f08008c;
    public static int clientSurfaceVideo = 0x7f08008d;
    public static int containerVideoFeeds = 0x7f080095;
    public static int frameDroneVideo = 0x7f0800d8;
    public static int frameOperatorCamera = 0x7f0800d9;
    public static int framePipContent = 0x7f0800da;
    public static int headerTelemDrawer = 0x7f0800e3;
    public static int hudControlsBar = 0x7f0800ea;
    public static int hudTopBar = 0x7f0800eb;
    public static int ivConnectingIcon = 0x7f0800f8;
    public static int ivHudLogo = 0x7f0800f9;
    public static int ivQrCode = 0x7f0800fa;
    public static int ivTelemHeaderIcon = 0x7f0800fb;
    public static int layoutDrawerInner = 0x7f080100;
    public static int layoutSplitScreen = 0x7f080101;
    public static int layoutTelemContent = 0x7f080102;
    public static int layoutUpdateProgress = 0x7f080103;
    public static int modeTabs = 0x7f080128;
    public static int pbConnecting = 0x7f080171;
    public static int pipTextureView = 0x7f080175;
    public static int progressBarUpdate = 0x7f080179;
    public static int rootClientViewer = 0x7f080185;
    public static int surfaceVideo = 0x7f0801bf;
    public static int tabAr = 0x7f0801c0;
    public static int tabClient = 0x7f0801c1;
    public static int tabHybrid = 0x7f0801c2;
    public static int tabServer = 0x7f0801c4;
    public static int tvActiveViewers = 0x7f0801f5;
    public static int tvBitrate = 0x7f0801f6;
    public static int tvCloudBitrate = 0x7f0801f7;
    public static int tvCloudDetails = 0x7f0801f8;
    public static int tvCloudServerUrl = 0x7f0801f9;
    public static int tvCloudStatus = 0x7f0801fa;
    public static int tvCloudViewerLink = 0x7f0801fb;
    public static int tvCurrentVersion = 0x7f0801fc;
    public static int tvFpsRate = 0x7f0801fd;
    public static int tvHeaderSubtitle = 0x7f0801fe;
    public static int tvHeaderTitle = 0x7f0801ff;
    public static int tvHudAppTitle = 0x7f080200;
    public static int tvHudFpsBadge = 0x7f080201;
    public static int tvHudHostEndpoint = 0x7f080202;
    public static int tvListenerEndpoints = 0x7f080203;
    public static int tvOverlaySubtitle = 0x7f080204;
    public static int tvOverlayTitle = 0x7f080205;
    public static int tvPipLabel = 0x7f080206;
    public static int tvProfileLabel = 0x7f080207;
    public static int tvPublisherStatus = 0x7f080208;
    public static int tvQrSubtitle = 0x7f080209;
    public static int tvQrTitle = 0x7f08020a;
    public static int tvQrUrl = 0x7f08020b;
    public static int tvReconnectCount = 0x7f08020c;
    public static int tvRemoteAddress = 0x7f08020d;
    public static int tvResolution = 0x7f08020e;
    public static int tvSanitizedLog = 0x7f08020f;
    public static int tvServerVersion = 0x7f080210;
    public static int tvServiceStatus = 0x7f080211;
    public static int tvStreamKey = 0x7f080212;
    public static int tvSurfacePlaceholder = 0x7f080213;
    public static int tvTelemBitrate = 0x7f080214;
    public static int tvTelemBodycamBitrate = 0x7f080215;
    public static int tvTelemBytes = 0x7f080216;
    public static int tvTelemFps = 0x7f080217;
    public static int tvTelemHeaderTitle = 0x7f080218;
    public static int tvTelemLatency = 0x7f080219;
    public static int tvTelemLinkStatus = 0x7f08021a;
    public static int tvTelemResolution = 0x7f08021b;
    public static int tvUpdateBadge = 0x7f08021c;
    public static int tvUpdateProgressLabel = 0x7f08021d;
    public static int tvUpdateProgressPercent = 0x7f08021e;
    public static int tvUpdateSha256 = 0x7f08021f;
    public static int tvUpdateStatusDetails = 0x7f080220;
    public static int tvVideoCodec = 0x7f080221;
    public static int tvVideoFpsBadge = 0x7f080222;
    public static int tvWebEndpoints = 0x7f080223;
    public static int tvWebStatus = 0x7f080224;
    public static int viewCloudIndicator = 0x7f08022a;
    public static int viewPublisherIndicator = 0x7f08022b;
    public static int viewServiceIndicator = 0x7f08022c;
    public static int viewUpdateIndicator = 0x7f08022d;
    public static int viewWebIndicator = 0x7f08022e;
  }

  public static final class layout {
    private layout() {}

    public static int activity_client_viewer = 0x7f0b001c;
    public static int activity_main = 0x7f0b001d;
    public static int dialog_qr_code = 0x7f0b002e;
  }

  public static final class raw {
    private raw() {}

    public static int mediamtx_cert = 0x7f0e0000;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0f001c;
    public static int client_viewer_title = 0x7f0f002f;
    public static int nfc_aid_group_desc = 0x7f0f009c;
    public static int nfc_hce_service_desc = 0x7f0f009d;
    public static int service_channel_desc = 0x7f0f00a7;
    public static int service_channel_name = 0x7f0f00a8;
    public static int service_title = 0x7f0f00a9;
  }

  public static final class style {
    private style() {}

    public static int Theme_CyrinixProbe = 0x7f100274;
    public static int Widget_Cyrinix_Button = 0x7f100467;
    public static int Widget_Cyrinix_Button_Outlined = 0x7f100468;
  }

  public static final class xml {
    private xml() {}

    public static int apduservice = 0x7f120000;
    public static int file_paths = 0x7f120001;
  }
}
