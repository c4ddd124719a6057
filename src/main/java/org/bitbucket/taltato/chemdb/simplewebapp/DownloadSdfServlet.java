package org.bitbucket.taltato.chemdb.simplewebapp;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.bitbucket.taltato.chemdb.ChemDBObjectFactory;
import org.bitbucket.taltato.chemdb.molecule.MoleculeManager;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Sends the molecule ids of the session's last search as an SDF file download.
 */
public class DownloadSdfServlet extends HttpServlet {

    private static XLogger logger = XLoggerFactory.getXLogger("DonwloadSdfServlet");

    /**
     * Processes requests for both HTTP <code>GET</code> and <code>POST</code>
     * methods.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        ServletOutputStream out = null;
        OutputStreamWriter writer = null;
        HttpSession session = request.getSession(true);

        try {
            // Placed in the servlet context by ContextListener at startup.
            ChemDBObjectFactory factory = (ChemDBObjectFactory) getServletContext().getAttribute("ChemDBObjectFactory");
            MoleculeManager moleculeManager = factory.getMoleculeManager();

            out = response.getOutputStream();
            writer = new OutputStreamWriter(out);

            // Content type and disposition are set before exportSdf writes anything, because
            // headers set after the response is committed are ignored.
            response.setContentType("chemical/x-mdl-sdfile");
            String disposition = "attachment; fileName=molecules.sdf";
            response.setHeader("Content-Disposition", disposition);

            // SubstructureSearchServlet stores every hit in this list, while SearchHitServlet adds
            // only the hits already shown, so the file matches whichever search page was used.
            @SuppressWarnings("unchecked")
            List<Integer> molIds = (List<Integer>) session.getAttribute("molidList");
            moleculeManager.exportSdf(molIds, writer);
        } catch (IOException e) {
            // log error, but don't let it escape to user.
            logger.catching(e);
        } finally {
            // Reached on success and after a logged IOException alike, so the response streams are
            // always closed; the writer first, so that it flushes into the still open stream.
            if (writer != null) {
                writer.close();
            }
            if (out != null) {
                out.close();
            }
        }
    }

    // <editor-fold defaultstate="collapsed" desc="HttpServlet methods. Click on the + sign on the left to edit the code.">
    /**
     * Handles the HTTP <code>GET</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // GET and POST are handled the same way.
        processRequest(request, response);
    }

    /**
     * Handles the HTTP <code>POST</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Short description";
    }// </editor-fold>
}
