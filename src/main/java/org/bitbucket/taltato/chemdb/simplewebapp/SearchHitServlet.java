package org.bitbucket.taltato.chemdb.simplewebapp;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.bitbucket.taltato.chemdb.ChemDBObjectFactory;
import org.bitbucket.taltato.chemdb.data.StructureSearchIndexDataAccessLayer;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Polled by the result page while the background search from SubstructureSearchServletAjax runs.
 * Each call answers with a JSON array of [molId, imgHtml] rows, or ["searchCompleted"] once
 * nothing is left.
 */
public class SearchHitServlet extends HttpServlet {

    private static XLogger logger = XLoggerFactory.getXLogger("SearchHitServlet");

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
        response.setContentType("application/json");
        PrintWriter out = response.getWriter();
        HttpSession session = request.getSession(true);

        ChemDBObjectFactory factory = (ChemDBObjectFactory) getServletContext().getAttribute("ChemDBObjectFactory");
        StructureSearchIndexDataAccessLayer structureDal = factory.getSearchIndexDataAccessLayer();

        try {
            // TODO: get this from web.xml or something.
            int limit = 50;

            // Queue, thread and id list are all put into the session by
            // SubstructureSearchServletAjax.
            @SuppressWarnings("unchecked")
            BlockingQueue<Integer> hits = (BlockingQueue<Integer>) session.getAttribute("searchQueue");

            Thread searcher = (Thread) session.getAttribute("searchThread");

            @SuppressWarnings("unchecked")
            List<Integer> molIds = (List<Integer>) session.getAttribute("molidList");

            Gson gson = new Gson();
            ArrayList<ArrayList> rows = new ArrayList<ArrayList>();

            // Stops at 50 rows or as soon as the queue is empty at that moment. A call can return
            // fewer rows while the search still runs, and the client is expected to poll again.
            for (int counter = 0; hits.size() > 0 && limit > counter; counter++) {
                ArrayList row = new ArrayList();

                // take() is reached only after size() was positive, so it normally returns at once
                // instead of waiting.
                Integer molId = hits.take();
                String smiles = structureDal.getStructureKey(molId);
                // The img alt holds the SMILES string, and src loads the rendered structure by
                // molId.
                String image = "<img id=\"" + molId + "\" src=\"renderMolecule?molId=" + molId + "\"alt=\"" + smiles + "\"/>";

                row.add(molId);
                row.add(image);
                rows.add(row);

                // Every id sent to the client is recorded, so the SDF download covers exactly the
                // hits displayed so far.
                molIds.add(molId);
            }
            // An empty batch alone is not the end: "[]" means no new hits yet. Completion is
            // reported only when the batch is empty and the search thread has finished.
            if (rows.size() < 1 && !searcher.isAlive()) {
                out.print("[\"searchCompleted\"]");
            } else {
                String json = gson.toJson(rows);
                out.print(json);
            }

        } catch (InterruptedException ex) {
            // don't let it escape to user; thrown when interrupted while waiting on the queue.
            // restore interrupt state
            Thread.currentThread().interrupt();
        } finally {
            out.close();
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
