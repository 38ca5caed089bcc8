/*
 * Holds one process-wide flag, isMusicActive, which is reached through getInstance and set by the
 * service's audio check.
 */
package com.music.visualizer.navbar.pro.instance;

public class SessionData {
    private static SessionData instance;
    public boolean isMusicActive;
    public SessionData(){
        isMusicActive = false;
    }
    public static SessionData getInstance(){
        if (instance == null){
            instance = new SessionData();
        }
        return instance;
    }
}
