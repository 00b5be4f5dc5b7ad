/*
 * Stand-in for PRDownloader's Error (com.downloader), not the real library: carries the reason a
 * download failed.
 */
package com.downloader;

public class Error {
    private final String serverErrorMessage;

    Error(String serverErrorMessage) {
        this.serverErrorMessage = serverErrorMessage;
    }

    public String getServerErrorMessage() {
        return serverErrorMessage;
    }
}
