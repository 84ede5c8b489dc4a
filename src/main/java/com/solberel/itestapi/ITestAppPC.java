package com.solberel.itestapi;

class ITestAppPC extends ITestApp {

    /**
     * No restart here, so each retry only reopens the socket.
     */
    @Override
    protected void restartServer() {
        /* do not do thing */
    }

}
