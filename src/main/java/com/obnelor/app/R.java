package com.obnelor.app;

/** Application resource identifiers. Mirrors the generated R class layout. */
public final class R {
    private R() {}

    /** Colour resources. */
    public static final class color {
        public static int launcher_accent = 2131034207;
        public static int launcher_background = 2131034208;
        public static int launcher_text = 2131034209;

        private color() {}
    }

    /** Drawable resources. */
    public static final class drawable {
        public static int ic_launcher_background = 2131165328;
        public static int ic_launcher_foreground = 2131165329;

        private drawable() {}
    }

    /** Identifier constants used for view interactions. */
    public static final class id {
        public static int betaNoticeText = 2131230812;
        public static int bottomPanel = 2131230815;
        public static int cameraSwitchButton = 2131230823;
        public static int decryptFileNameEditText = 2131230865;
        public static int decryptInfoText = 2131230866;
        public static int decryptPasswordEditText = 2131230867;
        public static int decryptStatsText = 2131230868;
        public static int decryptTogglePasswordButton = 2131230869;
        public static int deleteButton = 2131230871;
        public static int deleteOriginalCheckBox = 2131230872;
        public static int discardRecordingButton = 2131230887;
        public static int emptyText = 2131230907;
        public static int encryptButton = 2131230908;
        public static int exportButton = 2131230917;
        public static int fileInfoText = 2131230919;
        public static int fileNameEditText = 2131230920;
        public static int fileNameText = 2131230921;
        public static int filesButton = 2131230922;
        public static int filesRecyclerView = 2131230923;
        public static int generatePasswordButton = 2131230943;
        public static int languageButton = 2131230977;
        public static int openButton = 2131231068;
        public static int passwordEditText = 2131231092;
        public static int previewView = 2131231104;
        public static int proDeleteButton = 2131231221;
        public static int proExportButton = 2131231222;
        public static int proFileInfoText = 2131231223;
        public static int proFileNameText = 2131231224;
        public static int proFilesEmptyText = 2131231225;
        public static int proFilesRecyclerView = 2131231226;
        public static int proOpenButton = 2131231227;
        public static int proOpenPasswordEditText = 2131231228;
        public static int proOpenTogglePasswordButton = 2131231229;
        public static int recordButton = 2131231109;
        public static int recordingStatsText = 2131231110;
        public static int statusText = 2131231176;
        public static int stopButton = 2131231178;
        public static int storageInfoText = 2131231179;
        public static int titleText = 2131231217;
        public static int togglePasswordButton = 2131231220;

        private id() {}
    }

    /** Layout identifiers. */
    public static final class layout {
        public static int activity_file_list = 2131427356;
        public static int activity_main = 2131427357;
        public static int activity_pro_files = 2131427379;
        public static int dialog_decrypt_options = 2131427374;
        public static int dialog_pro_open = 2131427380;
        public static int dialog_recording_options = 2131427375;
        public static int item_file_entry = 2131427378;
        public static int item_pro_file_entry = 2131427381;

        private layout() {}
    }

    /** Mipmap resources. */
    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {}
    }

    /** String resources. */
    public static final class string {
        public static int app_name = 2131689500;
        public static int beta_notice = 2131689502;
        public static int camera_back_button = 2131689516;
        public static int camera_error = 2131689517;
        public static int camera_front_button = 2131689518;
        public static int camera_start_failed = 2131689519;
        public static int camera_starting = 2131689520;
        public static int cancel_button = 2131689521;
        public static int decrypt_existing_button = 2131689526;
        public static int decrypt_export_button = 2131689527;
        public static int decrypt_export_dialog_message = 2131689528;
        public static int decrypt_export_name_hint = 2131689529;
        public static int decrypt_export_quick_button = 2131689530;
        public static int decrypt_info_message = 2131689531;
        public static int decrypt_options_title = 2131689532;
        public static int decrypt_password_required = 2131689533;
        public static int decrypt_preview_button = 2131689534;
        public static int decrypted_export_quick_success = 2131689535;
        public static int decrypted_file_empty = 2131689536;
        public static int decryption_exported = 2131689537;
        public static int decryption_failed_detail = 2131689538;
        public static int decryption_failed_safe = 2131689539;
        public static int decryption_preview_ready = 2131689540;
        public static int delete_confirm_button = 2131689541;
        public static int delete_file_button = 2131689542;
        public static int delete_file_message = 2131689543;
        public static int delete_file_title = 2131689544;
        public static int delete_original_after_encrypt = 2131689545;
        public static int discard_recording_button = 2131689546;
        public static int dont_encrypt_button = 2131689547;
        public static int encrypt_button = 2131689548;
        public static int encrypt_existing_button = 2131689549;
        public static int encrypted_and_deleted = 2131689550;
        public static int encrypted_badge = 2131689551;
        public static int encrypted_create_failed = 2131689552;
        public static int encrypted_file_empty = 2131689553;
        public static int encrypted_name_format = 2131689554;
        public static int encrypted_without_deleting_original = 2131689555;
        public static int encrypting_file = 2131689556;
        public static int encryption_complete = 2131689557;
        public static int encryption_error = 2131689558;
        public static int encryption_failed_detail = 2131689559;
        public static int encryption_failed_safe = 2131689560;
        public static int export_choose_place_button = 2131689563;
        public static int export_dialog_message = 2131689564;
        public static int export_dialog_title = 2131689565;
        public static int export_file_button = 2131689566;
        public static int export_quick_button = 2131689567;
        public static int file_delete_failed = 2131689571;
        public static int file_deleted = 2131689572;
        public static int file_export_failed = 2131689573;
        public static int file_exported = 2131689574;
        public static int file_info_format = 2131689575;
        public static int file_missing = 2131689576;
        public static int file_name_hint = 2131689577;
        public static int file_saved_without_encryption = 2131689578;
        public static int files_button = 2131689579;
        public static int files_empty = 2131689580;
        public static int files_storage_info = 2131689581;
        public static int files_title = 2131689582;
        public static int finishing_recording = 2131689583;
        public static int generate_password_button = 2131689584;
        public static int hide_password_button = 2131689586;
        public static int lang_chinese = 2131689589;
        public static int lang_english = 2131689590;
        public static int lang_french = 2131689591;
        public static int lang_german = 2131689592;
        public static int lang_polish = 2131689593;
        public static int language_button = 2131689594;
        public static int language_dialog_title = 2131689595;
        public static int missing_last_recording = 2131689634;
        public static int missing_source = 2131689635;
        public static int missing_target = 2131689636;
        public static int need_permissions = 2131689699;
        public static int no_active_recording = 2131689700;
        public static int open_file_button = 2131689701;
        public static int original_delete_failed = 2131689702;
        public static int password_helper = 2131689703;
        public static int password_hint = 2131689704;
        public static int password_required = 2131689705;
        public static int playback_app_missing = 2131689711;
        public static int preview_app_missing = 2131689712;
        public static int preview_button = 2131689713;
        public static int preview_file_missing = 2131689714;
        public static int preview_only_mp4 = 2131689715;
        public static int pro_export_dialog_message = 2131689740;
        public static int pro_open_button = 2131689741;
        public static int pro_open_dialog_title = 2131689742;
        public static int ready_to_record = 2131689716;
        public static int record_button = 2131689717;
        public static int recording_dialog_message = 2131689718;
        public static int recording_discard_failed = 2131689719;
        public static int recording_discarded = 2131689720;
        public static int recording_error = 2131689721;
        public static int recording_in_progress = 2131689722;
        public static int recording_not_saved = 2131689723;
        public static int recording_options_title = 2131689724;
        public static int recording_saved = 2131689725;
        public static int recording_stats = 2131689726;
        public static int rename_failed = 2131689727;
        public static int show_password_button = 2131689732;
        public static int source_open_failed = 2131689735;
        public static int stop_button = 2131689737;
        public static int target_open_failed = 2131689738;
        public static int unknown_error = 2131689739;

        private string() {}
    }

    /** Style resources. */
    public static final class style {
        public static int Theme_Video10K = 2131755636;

        private style() {}
    }

    /** XML resources. */
    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
        public static int file_paths = 2131886082;

        private xml() {}
    }
}
