<?xml version="1.0" encoding="UTF-8"?>
<!-- Prints the additions of the report XML that ApiDiffXmlGenerator writes as plain text. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="text" encoding="UTF-8"/>

  <xsl:template match="/report">
    <xsl:value-of select="@title"/>
    <xsl:text>&#10;</xsl:text>
    <xsl:for-each select="category/snapshot[added or features/feature/added]">
      <xsl:value-of select="@name"/>
      <xsl:if test="added">
        <xsl:text> (new </xsl:text><xsl:value-of select="added/@type"/><xsl:text>)</xsl:text>
      </xsl:if>
      <xsl:text>&#10;</xsl:text>
      <xsl:for-each select="features/feature/added">
        <xsl:text>  + </xsl:text>
        <xsl:value-of select="@type"/>
        <xsl:text> </xsl:text>
        <xsl:value-of select="@name"/>
        <xsl:if test="@type = 'method'">(<xsl:value-of select="@params"/>)</xsl:if>
        <xsl:text>&#10;</xsl:text>
      </xsl:for-each>
    </xsl:for-each>
  </xsl:template>
</xsl:stylesheet>
