package de.bratator.model;

import java.util.Vector;

/**
 * init() must run before addEdge or start, because it creates the vectors. Node numbers must lie
 * in 0..N-1.
 */
public class DeepFirstSearch {
    // Maximale Anzahl Knoten
    static final int N = 100000;

    // Array von Vektoren als Adjazenzliste
    static Vector<Integer>[] graph = new Vector[N];
    static Vector<Integer>[] cycles = new Vector[N];
    static int cyclenumber;  // Anzahl Zyklen

    // Funktion um alle Zyklen in einem ungerichteten Graphen mittels DFS zu finden
    static void dfs_cycle(int u, int p, int[] color,
                          int[] mark){
        // Vollständig besuchter Knoten -> nichts mehr zu tun
        if (color[u] == 2) {
            return;
        }

        // Partiell besuchter Knoten erneut erreicht -> Zyklus gefunden,
        // über die Vorgänger bis zu diesem Knoten zurückverfolgen
        if (color[u] == 1) {
            // color is 0 for unseen nodes, 1 for nodes on the current path and 2 for finished
            // ones. Reaching a node on the path closes a cycle, which is recorded by walking mark
            // back from p to u. Edges 0-1, 1-2 and 2-0 give the cycle [2, 1, 0].
            Vector<Integer> cycle = new Vector<>();
            int v = p;
            cycle.add(v);
            while (v != u) {
                v = mark[v];
                cycle.add(v);
            }
            // Cycles overwrite the vectors made by init, so at most N can be stored.
            cycles[cyclenumber] = cycle;
            cyclenumber++;
            return;
        }
        // mark holds the DFS parent. For the start node it is the node itself.
        mark[u] = p;

        // Partiell besuchter Knoten
        color[u] = 1;

        // Besuche sukzessive alle benachbarte Knoten
        for (int v : graph[u]) {
            // Kante zurück zum Vorgänger überspringen
            if (v == mark[u]) {
                // Every edge back to the parent is skipped, so a double edge between two nodes is
                // never reported as a cycle.
                continue;
            }
            dfs_cycle(v, u, color, mark);
        }

        // Vollständig besuchter Knoten
        color[u] = 2;
    }

    // Fügt eine ungerichtete Kante hinzu
    static void addEdge(int u, int v){
        graph[u].add(v);
        graph[v].add(u);
    }

    // Methode zum Ausgeben der Zyklen
    static void printCycles(){
        // Gehe alle Zykeln durch und gib sie aus
        for (int i = 0; i < cyclenumber; i++) {
            System.out.printf("Cycle Number %d: ", i + 1);
            for (int node : cycles[i]) {
                System.out.printf("%d ", node);
            }
            System.out.println();
        }
    }

    // Prüft, ob die Kante a-b in einem der gefundenen Zyklen liegt
    static boolean isCycle (int a, int b){
        for (int i = 0; i < cyclenumber; i++) {
            for (int j = 0; j<cycles[i].size(); j++){
                // A cycle is closed: the last node pairs with the first, and either direction
                // matches, so [2, 1, 0] contains 0-2.
                if (a == cycles[i].get(j) && b == cycles[i].get((j+1)%cycles[i].size())) {
                    return true;
                }
                if (b == cycles[i].get(j) && a == cycles[i].get((j+1)%cycles[i].size())) {
                    return true;
                }
            }
        }
        return false;
    }


    static void init(){
        // Initialisiere alle relevanten Datenstrukturen
        for (int i = 0; i < N; ++i){
            graph[i] = new Vector<>();
            cycles[i] = new Vector<>();
        }
    }
    static void start(){
        // Definition des Feldes für Berechnung
        int[] COLOR = new int[N];
        int[] MARK = new int[N];

        // Zyklusnummer
        cyclenumber = 0;

        // Starte an Knoten 0
        dfs_cycle(0, 0, COLOR, MARK);
    }
}
