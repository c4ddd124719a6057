package org.bitbucket.taltato.chemdb.simplewebapp;

import java.io.File;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;
import javax.sql.DataSource;

import org.bitbucket.taltato.chemdb.ChemDBObjectFactory;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Registered through the annotation, so the container calls it once when the web app starts and
 * once when it stops.
 */
@WebListener
public class ContextListener implements ServletContextListener {

    private static XLogger logger = XLoggerFactory.getXLogger("ContextListener");

    @Override
    public void contextInitialized(ServletContextEvent sce) {

        try {
            // put app-specific home dir as system property, so the app knows where to look for its properties.
            String homeDir = sce.getServletContext().getRealPath("/");
            // Every servlet in this JVM sees this property; it holds the path of
            // "application.properties" in the app root, whether or not the root path ends in a
            // separator (Jetty's does not).
            System.setProperty("ChemDBConfig", new File(homeDir, "application.properties").getPath());

            Context initCtx = new InitialContext();
            Context envCtx = (Context) initCtx.lookup("java:comp/env");

            // The name "jdbc/Zinc" must be declared as a resource in the container's JNDI
            // environment.
            DataSource dataSource = (DataSource) envCtx.lookup("jdbc/Zinc");

            ChemDBObjectFactory factory = new ChemDBObjectFactory(dataSource);

            ServletContext servletContext = sce.getServletContext();
            // All servlets read the factory under this exact attribute name, so renaming it here
            // breaks them.
            servletContext.setAttribute("ChemDBObjectFactory", factory);

            logger.exit();

        } catch (NamingException ex) {
            // log error, and fail the start, as no servlet works without the factory
            logger.catching(ex);
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        // Removes the JVM-wide property set at startup.
        System.clearProperty("ChemDBConfig");
    }
}
