package cards.baranka.presentation.utils

/**
 * The screens of MainActivity. The names are also those that internal-link banners send.
 */
enum class AppState {
    Start,
    Main,
    In,
    Out,
    Webbanner
}
