<?xml version="1.0" encoding="UTF-8"?>
<!-- Copies the document. The parser that reads it has already expanded the entities, the default
     attributes of the DTD and the XIncludes. -->
<xsl:stylesheet xmlns:xsl="http://www.w3.org/1999/XSL/Transform" version="2.0">
  <xsl:output method="xml"/>
  <xsl:template match="@*|node()">
    <xsl:copy>
      <xsl:apply-templates select="@*|node()"/>
    </xsl:copy>
  </xsl:template>
</xsl:stylesheet>
