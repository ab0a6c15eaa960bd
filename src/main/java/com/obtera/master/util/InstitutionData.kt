/*
 * Provides one fixed list of higher-education institution and college names as ready-to-show
 * strings, built once and sorted so callers can fill pickers or search lists without further
 * ordering.
 */
package com.obtera.master.util

/**
 * As a Kotlin object this is a single instance, created the first time any caller touches it.
 * Every caller shares the same list after that.
 */
object InstitutionData {

    /**
     * The entries are written in groups under section comments, but sorted() returns a new list in
     * natural String order, so the grouping does not survive and callers see one flat alphabetical
     * list. The comparison is case-sensitive and goes character by character: entries compare at
     * their first differing character, and an uppercase letter sorts before any lowercase one, so
     * "B..." comes before "a...". Bracketed abbreviations are part of each string and take part in
     * the sort and in any equality check, so a stored choice matches only when it has exactly the
     * same text. Nothing removes duplicates, so an entry written twice would appear twice. The
     * list is exposed through the read-only List type.
     */
    val allInstitutions: List<String> = listOf(

        // ── Universities ──────────────────────────────────────────────────
        "University of Cape Town (UCT)",
        "University of the Witwatersrand (Wits)",
        "University of Pretoria (UP)",
        "University of Johannesburg (UJ)",
        "University of KwaZulu-Natal (UKZN)",
        "Stellenbosch University",
        "University of South Africa (UNISA)",
        "University of the Western Cape (UWC)",
        "North-West University (NWU)",
        "Rhodes University",
        "University of the Free State (UFS)",
        "Nelson Mandela University (NMU)",
        "University of Fort Hare",
        "University of Limpopo",
        "University of Venda",
        "University of Zululand",
        "Walter Sisulu University (WSU)",

        // ── Universities of Technology ────────────────────────────────────
        "Tshwane University of Technology (TUT)",
        "Cape Peninsula University of Technology (CPUT)",
        "Durban University of Technology (DUT)",
        "Central University of Technology (CUT)",
        "Vaal University of Technology (VUT)",
        "Mangosuthu University of Technology (MUT)",

        // ── Other Universities ────────────────────────────────────────────
        "Sefako Makgatho Health Sciences University",
        "Sol Plaatje University",
        "University of Mpumalanga",

        // ── Private Higher Education Institutions ─────────────────────────
        "IIE Varsity College",
        "IIE Rosebank College",
        "IIE Vega School",
        "IIE MSA (formerly Monash)",
        "Stadio Higher Education",
        "Mancosa",
        "Regenesys Business School",
        "Eduvos (formerly Pearson)",
        "Milpark Education",
        "Richfield Graduate Institute",
        "AFDA",
        "Boston City Campus",
        "AIE (Academic Institute of Excellence)",
        "Damelin",
        "Lyceum College",
        "Cornerstone Institute",
        "DaVinci Institute",

        // ── TVET Colleges ─────────────────────────────────────────────────
        "Boland TVET College",
        "Buffalo City TVET College",
        "Capricorn TVET College",
        "Central Johannesburg TVET College",
        "Coastal KZN TVET College",
        "College of Cape Town TVET College",
        "Eastcape Midlands TVET College",
        "Ehlanzeni TVET College",
        "Ekurelhani East TVET College",
        "Ekurelhani West TVET College",
        "Elangeni TVET College",
        "Esayidi TVET College",
        "False Bay TVET College",
        "Flavius Mareka TVET College",
        "Gert Sibande TVET College",
        "Goldfields TVET College",
        "Ikhala TVET College",
        "Ingwe TVET College",
        "King Hintsa TVET College",
        "King Sabata Dalindyebo TVET College",
        "Lephalale TVET College",
        "Letaba TVET College",
        "Lovedale TVET College",
        "Majuba TVET College",
        "Maluti TVET College",
        "Mopani South East TVET College",
        "Motheo TVET College",
        "Mthashana TVET College",
        "Nkangala TVET College",
        "Northern Cape Rural TVET College",
        "Northern Cape Urban TVET College",
        "Northlink TVET College",
        "Orbit TVET College",
        "Peoples College",
        "Port Elizabeth TVET College",
        "Sedibeng TVET College",
        "Sekhukhune TVET College",
        "South Cape TVET College",
        "South West TVET College",
        "Taletso TVET College",
        "Thekwini TVET College",
        "Tshwane North TVET College",
        "Tshwane South TVET College",
        "Umfolozi TVET College",
        "Umgungundlovu TVET College",
        "Vhembe TVET College",
        "Vuselela TVET College",
        "Waterberg TVET College",
        "West Coast TVET College",
        "Western TVET College"
    ).sorted()
}
