/*
 * Serves a PNG drawing of one molecule for a molId request parameter, for GET and POST alike. It
 * takes the shared factory from the servlet context, gets the molecule with 2D coordinates from
 * the molecule manager, draws it at a fixed size and streams the image to the response. A CDK
 * failure is logged and leaves the response without an image type or body.
 */
package org.bitbucket.taltato.chemdb.simplewebapp;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.bitbucket.taltato.chemdb.ChemDBObjectFactory;
import org.bitbucket.taltato.chemdb.molecule.MoleculeManager;
import org.openscience.cdk.depict.Depiction;
import org.openscience.cdk.depict.DepictionGenerator;
import org.openscience.cdk.exception.CDKException;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Answers renderMolecule?molId=N, the img src that both search servlets write, with a PNG drawing
 * of that molecule.
 */
public class RenderMoleculeServlet extends HttpServlet {

    /**
     * Named with a fixed string instead of the class, so log settings must use that name.
     */
    private static XLogger logger = XLoggerFactory.getXLogger("RenderMoleculeServlet");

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
        try {
            // The factory must already be stored under this attribute name; if it is absent,
            // factory is null and the next line throws NullPointerException.
            ChemDBObjectFactory factory = (ChemDBObjectFactory) getServletContext().getAttribute("ChemDBObjectFactory");
            MoleculeManager moleculeManager = factory.getMoleculeManager();

            // A missing or non-numeric molId throws NumberFormatException, which this method does
            // not catch.
            Integer molId = Integer.valueOf(request.getParameter("molId"));
            // 500 pixels wide, to fit the structure column of the result tables.
            Depiction depiction = new DepictionGenerator().withSize(500, 300).depict(moleculeManager.getMolecule(molId));

            // Set only after the drawing succeeded, so a failed drawing sends no image/png header.
            response.setContentType("image/png");
            // Writes straight to the response stream, so the body is the PNG bytes and nothing
            // else.
            depiction.writeTo(Depiction.PNG_FMT, response.getOutputStream());
        } catch (CDKException cdkEx) {
            // Logged and swallowed: the client gets a response with no PNG content type and no
            // body from this method.
            logger.catching(cdkEx);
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
        // GET and POST share one code path, so both take molId the same way.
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
        // Same handling as GET, so a form post with molId draws the same image.
        processRequest(request, response);
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        // Fixed text, returned unchanged for every call.
        return "Short description";
    }// </editor-fold>
}
