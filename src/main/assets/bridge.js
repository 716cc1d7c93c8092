// The page's half of the bridge: WebAppInterface answers through the global object named below.
var Bridge = {
    callbacks: {},
    nextHandle: 1,

    // Registers fn and returns the handle to hand to a _Bridge_ method that answers later.
    callback: function (fn) {
        var handle = this.nextHandle++;
        this.callbacks[handle] = fn;
        return handle;
    },

    _RUN_CALLBACK: function (handle, data) {
        var fn = this.callbacks[handle];
        delete this.callbacks[handle];
        if (fn) fn(data._);
    },

    // The app is stopping: the page hears it as a "stop" event on window.
    emitStop: function () {
        window.dispatchEvent(new Event('stop'));
    }
};

_Bridge_.setBridgeName('Bridge');
