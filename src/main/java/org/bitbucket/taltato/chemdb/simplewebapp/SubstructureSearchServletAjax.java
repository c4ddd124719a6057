package org.bitbucket.taltato.chemdb.simplewebapp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.bitbucket.taltato.chemdb.ChemDBObjectFactory;
import org.bitbucket.taltato.chemdb.query.SubStructureQuery;
import org.bitbucket.taltato.chemdb.searchindex.StructureSearchIndexManager;
import org.openscience.cdk.DefaultChemObjectBuilder;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.smiles.SmilesParser;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Starts the search on a background thread and stores its queue, thread and an empty id list in
 * the session. It then redirects to the result page, which polls SearchHitServlet.
 */
public class SubstructureSearchServletAjax extends HttpServlet {

    private static XLogger logger = XLoggerFactory.getXLogger("SubstructureSearchServlet");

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
        HttpSession session = request.getSession(true);

        // make sure we don't use any values from a previous search anymore, and stop its thread,
        // since nothing polls its queue then
        Thread previous = (Thread) session.getAttribute("searchThread");
        if (previous != null) {
            previous.interrupt();
        }
        session.removeAttribute("searchQueue");
        // Removing all three before setup means a failed parse leaves nothing from the previous
        // search in the session.
        session.removeAttribute("searchThread");
        session.removeAttribute("molidList");

        try {
            ChemDBObjectFactory factory =
                    (ChemDBObjectFactory) getServletContext().getAttribute("ChemDBObjectFactory");
            StructureSearchIndexManager manager = factory.getStructureSearchIndexManager();

            String querySmiles = request.getParameter("smiles");

            String maxHitsParam = getInitParameter("maxSearchHits");
            int maxHits = Integer.parseInt(maxHitsParam);

            // SmilesParser is not thread safe, so a new one is created per request.
            SmilesParser smilesParser = new SmilesParser(DefaultChemObjectBuilder.getInstance());
            IAtomContainer mol = smilesParser.parseSmiles(querySmiles);

            // Declared final so the anonymous thread below can capture it.
            final SubStructureQuery query = new SubStructureQuery(mol, maxHits, manager);

            // write hit mol ids into queue which gets polled by later requests
            final LinkedBlockingQueue<Integer> hits = new LinkedBlockingQueue<>();

            // A plain thread outside container management; only the next search in this session
            // stops it before query.search returns.
            Thread searcher = new Thread() {

                @Override
                public void run() {
                    query.search(hits);
                }
            };
            // The queue is unbounded, so the searcher never blocks on put while waiting for the
            // client to poll.
            searcher.start();

            // Starts empty; SearchHitServlet appends ids as it hands them out.
            ArrayList<Integer> hitList = new ArrayList<>();
            session.setAttribute("molidList", hitList);
            session.setAttribute("searchQueue", hits);
            // SearchHitServlet checks isAlive() on this thread to decide when the search is
            // complete.
            session.setAttribute("searchThread", searcher);

            // redirect to the result page
            response.sendRedirect("structureSearchResult.jsp");
        } catch (CDKException cdkEx) {
            // On a parse failure no thread is started and no redirect is sent, but an error.
            logger.catching(cdkEx);
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Could not parse the SMILES");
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
