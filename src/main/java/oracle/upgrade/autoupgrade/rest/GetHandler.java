/*
 * Contract for answering one route's GET requests, implemented by ProgressHandler and, through it,
 * StatusHandler.
 */
package oracle.upgrade.autoupgrade.rest;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers the GET requests of one route.
 */
public interface GetHandler {

    /**
     * The handler writes the whole reply itself, both the HTTP status and the body.
     */
    void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException;
}
