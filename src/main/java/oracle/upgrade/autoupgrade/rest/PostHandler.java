/*
 * Contract for answering one route's POST requests; the handler writes the whole reply, status and
 * body, into the given response.
 */
package oracle.upgrade.autoupgrade.rest;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers the POST requests of one route.
 */
public interface PostHandler {

    void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException;
}
