package org.bitbucket.taltato.chemdb.simplewebapp;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.bitbucket.taltato.chemdb.ChemDBObjectFactory;
import org.bitbucket.taltato.chemdb.data.StructureSearchIndexDataAccessLayer;
import org.bitbucket.taltato.chemdb.query.SubStructureQuery;
import org.bitbucket.taltato.chemdb.searchindex.StructureSearchIndexManager;
import org.openscience.cdk.DefaultChemObjectBuilder;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.smiles.SmilesParser;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Runs the search within this request and renders every hit as one HTML page built from
 * header.jsp, a table and footer.jsp.
 */
public class SubstructureSearchServlet extends HttpServlet {

    private static XLogger logger = XLoggerFactory.getXLogger("ChemSearchServlet");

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
        // The content type with charset is set before getWriter(), since the writer's encoding is
        // fixed when it is obtained.
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();
        request.getRequestDispatcher("header.jsp").include(request, response);
        HttpSession session = request.getSession(true);

        try {
            ChemDBObjectFactory factory = (ChemDBObjectFactory) getServletContext().getAttribute("ChemDBObjectFactory");
            StructureSearchIndexManager manager = factory.getStructureSearchIndexManager();
            StructureSearchIndexDataAccessLayer structureDal = factory.getSearchIndexDataAccessLayer();

            String querySmiles = request.getParameter("smiles");

            // "maxSearchHits" must be set to an integer in this servlet's init parameters.
            // Otherwise parseInt throws NumberFormatException, which is not caught here.
            String maxHitsParam = getInitParameter("maxSearchHits");
            int maxHits = Integer.parseInt(maxHitsParam);

            // SmilesParser is not thread safe, so a new one is created per request.
            SmilesParser smilesParser = new SmilesParser(DefaultChemObjectBuilder.getInstance());
            // Unparsable SMILES throws CDKException. It is logged below, and the page shows a
            // message instead of the results.
            IAtomContainer mol = smilesParser.parseSmiles(querySmiles);

            SubStructureQuery query = new SubStructureQuery(mol, maxHits, manager);

            List<Integer> hits = query.search();
            // The full hit list goes to the session, so the SDF download includes hits beyond the
            // display cap.
            session.setAttribute("molidList", hits);

            // The dataTables settings show all rows by default, offer a choice of 5 or All, and
            // size the two columns. Clicking an image shows its alt text, the SMILES.
            out.print("<script type=\"text/javascript\">\n"
                    + "$(document).ready(function() {\n"
                    + "$('#result').dataTable({\n"
                    + "\"iDisplayLength\": -1,\n"
                    + "\"bDeferRender\": true,\n"
                    + "\"bProcessing\": true,\n"
                    + "\"aLengthMenu\": [[5, -1], [5, \"All\"]],\n"
                    + "\"sScrollY\": \"600\",\n"
                    + "\"aoColumns\": [\n"
                    + "{\"sWidth\": \"50px\"},\n"
                    + "{\"sWidth\": \"510px\", \"bSortable\": false}\n]\n});\n"
                    + "$('img').click(function(){alert($(this).attr('alt'));});\n"
                    + "} );\n"
                    + "</script>\n");

            // The count shows all hits, even when the table below is cut off.
            out.println("<h1>Hits Found: " + hits.size() + "</h1>");
            out.println("<a class=\"list\" href=\"downloadSdf\">Download SDF</a>");


            if (hits.size() > 0) {

                int rowNumber = 0;
                // datatables has no limit so we need to set it manually, otherwise browser might freeze up.
                int maxHitsToDisplay = 1000;

                out.print("<table id=\"result\"><thead><tr><th>Mol ID</th><th>Structure</th></tr></thead><tbody>");

                for (Integer molId : hits) {

                    String smiles = structureDal.getStructureKey(molId);

                    out.println("<tr>");
                    out.println("<td>" + molId + "</td>");
                    out.println("<td>");
                    out.println("<img id=\"" + molId + "\" src=\"renderMolecule?molId=" + molId + "\"alt=\"" + smiles + "\"/>");
                    out.println("</td>");
                    out.println("</tr>");

                    if (++rowNumber >= maxHitsToDisplay) {
                        break;
                    }
                }

                out.println("</tbody></table>");
            }

            request.getRequestDispatcher("footer.jsp").include(request, response);
        } catch (CDKException cdkEx) {
            logger.catching(cdkEx);
            out.println("<h1>Could not parse the SMILES</h1>");
            request.getRequestDispatcher("footer.jsp").include(request, response);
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
