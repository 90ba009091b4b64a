/* Blind mode (ZensanexWebView): the page's menu buttons call the app through its "Host" object. */
function zMenu(level, element) {
    var r = element.getBoundingClientRect();
    Host.openMenuForSelectableContentAtXY(level, Math.round(r.top), Math.round(r.bottom),
        Math.round(window.pageYOffset));
}
