/* Run in each page once it has loaded (WebViewActivity.handOnPageFinished); the app's pages need nothing more from it. */
