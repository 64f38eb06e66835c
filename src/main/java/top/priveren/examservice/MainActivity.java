/*
 * Shows the platform's pages in one WebView that fills a container, and switches between the
 * browser, a loading indicator and an error panel with a retry button. onCreate builds the
 * browser, then restores saved history or loads the entry page. Each load goes through
 * showLoading, which records loadingUrl so that later finish and error callbacks can tell whether
 * they belong to the current main-frame load. Errors record retryUrl, which the retry button
 * reloads, first rebuilding the WebView if the render process died. Navigations off the entry's
 * host and port never load in the app.
 */
package top.priveren.examservice;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MainActivity extends Activity {

    private FrameLayout browserContainer;
    private View errorPanel;
    private View progress;
    private WebView webView;
    /**
     * Parsed start address: isPlatformUrl compares every navigation with its host and port, and it
     * is the fallback retry target.
     */
    private Uri entry;
    /**
     * URL of the last load started; callbacks for any other URL are ignored, so a late finish or
     * stray error cannot change what the screen shows.
     */
    private String loadingUrl;
    /**
     * Written only by showError, so it stays null until an error panel has been shown.
     */
    private String retryUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String address = "https://platform.example";
        if (address.isEmpty()) {
            TextView message = new TextView(this);
            message.setText("\u5c1a\u672a\u914d\u7f6e\u5e73\u53f0\u8bbf\u95ee\u5730\u5740");
            setContentView(message);
            return;
        }
        entry = Uri.parse(address);
        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.activity_platform);
        View screen = findViewById(R.id.platform_screen);
        browserContainer = findViewById(R.id.platform_browser);
        progress = findViewById(R.id.platform_loading);
        errorPanel = findViewById(R.id.platform_error);
        // 重试时按需重建浏览器。
        findViewById(R.id.platform_retry).setOnClickListener(view -> {
            if (webView == null) {
                createBrowser();
            }
            loadPage(retryUrl);
        });
        // 为系统栏、刘海和输入法保留安全区。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            screen.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets safeFrame = insets.getInsets(
                        WindowInsets.Type.systemBars()
                                | WindowInsets.Type.displayCutout()
                                | WindowInsets.Type.ime());
                view.setPadding(safeFrame.left, safeFrame.top, safeFrame.right,
                        safeFrame.bottom);
                // Returning consumed insets keeps child views from applying the same padding a
                // second time.
                return WindowInsets.CONSUMED;
            });
            screen.requestApplyInsets();
        }
        // The browser must exist before restoreState, since webView is null until createBrowser
        // runs.
        createBrowser();
        // 有保存的浏览历史时直接恢复，否则加载入口页面。
        if (savedInstanceState != null
                && webView.restoreState(savedInstanceState) != null) {
            return;
        }
        loadPage(entry.toString());
    }

    @SuppressWarnings("SetJavaScriptEnabled")
    private void createBrowser() {
        webView = new WebView(this);
        browserContainer.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        WebSettings settings = webView.getSettings();
        // 平台页面需要脚本和 DOM 存储。
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        // HTTPS 页面中的 HTTP 内容一律阻止。
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view,
                    WebResourceRequest request) {
                Uri target = request.getUrl();
                // 刷新和平台内跳转保持在应用中。
                if (isPlatformUrl(target)) {
                    // False lets the WebView load the URL itself.
                    return false;
                }
                // 只向系统请求打开外部 HTTP 页面。
                if (request.isForMainFrame()
                        && ("https".equals(target.getScheme())
                        || "http".equals(target.getScheme()))) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, target));
                    } catch (ActivityNotFoundException ignored) {
                        // 不包含任何浏览器的设备只保持当前页面。
                    }
                }
                // True cancels the load in the WebView for every non-platform URL, so subframe
                // requests and non-HTTP schemes are dropped silently.
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Also fires for in-page link navigations that did not go through loadPage, so
                // loadingUrl follows them.
                showLoading(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // A finish for an older URL, such as a page replaced by a newer load, leaves the
                // indicator showing.
                if (url.equals(loadingUrl)) {
                    progress.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                    WebResourceError error) {
                showMainPageError(request);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request,
                    WebResourceResponse response) {
                int status = response.getStatusCode();
                // Only 429 and 5xx count as failures; a 404, for example, shows the server's own
                // page.
                if (status == 429 || status >= 500) {
                    showMainPageError(request);
                }
            }

            @Override
            public boolean onRenderProcessGone(WebView brokenView,
                    RenderProcessGoneDetail detail) {
                // 渲染进程退出后丢弃 WebView，等待用户从入口页面重试。
                browserContainer.removeView(brokenView);
                brokenView.destroy();
                webView = null;
                showError(entry.toString());
                // True reports the crash as handled, so the system does not kill the app process.
                return true;
            }
        });
    }

    // 只接受与入口同主机、同端口且不带用户信息的 HTTPS 地址。
    private boolean isPlatformUrl(Uri url) {
        // getPort is -1 when no port is written, so an entry without a port does not match a URL
        // that spells out :443.
        return "https".equals(url.getScheme())
                && entry.getHost().equalsIgnoreCase(url.getHost())
                && entry.getPort() == url.getPort()
                && url.getUserInfo() == null;
    }

    private void loadPage(String address) {
        // loadingUrl must be set before loadUrl, so the callbacks that loadUrl triggers compare
        // against the new address.
        showLoading(address);
        webView.loadUrl(address);
    }

    private void showLoading(String address) {
        loadingUrl = address;
        errorPanel.setVisibility(View.GONE);
        browserContainer.setVisibility(View.VISIBLE);
        progress.setVisibility(View.VISIBLE);
    }

    private void showMainPageError(WebResourceRequest request) {
        // Subresource failures and errors for URLs other than the current load leave the page as
        // it is.
        if (!request.isForMainFrame()
                || !request.getUrl().toString().equals(loadingUrl)) {
            return;
        }
        String address = request.getUrl().toString();
        // 非 GET 请求和平台外地址改为从入口页面重试。
        String retry = request.getMethod().equals("GET")
                && isPlatformUrl(request.getUrl()) ? address : entry.toString();
        showError(retry);
    }

    private void showError(String address) {
        retryUrl = address;
        progress.setVisibility(View.GONE);
        // INVISIBLE 在显示错误时保留 WebView 布局。
        browserContainer.setVisibility(View.INVISIBLE);
        errorPanel.setVisibility(View.VISIBLE);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        // webView is null after a render crash, so Back then leaves the activity.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (webView != null) {
            // WebView 把浏览历史写入 Bundle。
            webView.saveState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // Removed from its parent before destroy, the same order as the render-crash path.
            browserContainer.removeView(webView);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
